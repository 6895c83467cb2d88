package com.lorvirix.axon.managers.assets

/**
 * Anything related to etags caching
 **/
interface EtagsRepository {

    fun clearAll()

    /**
     * Records the etag a file was last saved with.
     */
    fun saveFileEtag(filename: String, etag: String)

    fun isFileEtagUpToDate(filename: String, etag: String): Boolean
}
