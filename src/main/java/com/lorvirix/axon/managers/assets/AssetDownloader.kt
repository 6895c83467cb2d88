package com.lorvirix.axon.managers.assets

import com.lorvirix.axon.model.AxonResult
import com.lorvirix.cortex.model.Fault

/**
 * Used for downloading assets for a study to the local app storage
 */
interface AssetDownloader {

    /**
     * Downloads the assets that are required for a study to the local storage
     *
     * @param studyId Study ID for which assets will be fetched
     * @return Result holding a list of pairs of a string and a [Fault]
     */
    suspend fun download(studyId: String): AxonResult<List<Pair<String, Fault?>>>
}
