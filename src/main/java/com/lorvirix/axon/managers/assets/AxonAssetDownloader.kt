/*
 * Fetches a study's asset list from the API and downloads each asset that is missing locally or
 * whose ETag changed, saving it in a subfolder named after its step. download calls
 * fetchStudyAssets, which parses the response's "data" array into Asset objects, then passes the
 * list to downloadFiles on the IO dispatcher. Bytes come either from the asset's url through
 * OkHttp or from the API client by path. The injected EtagsRepository records an ETag only after
 * its file is saved, so later runs skip files whose stored ETag still matches.
 */
package com.lorvirix.axon.managers.assets

import android.graphics.BitmapFactory
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.io.InputStream

class AxonAssetDownloader(
    private val apiClient: MdCortex,
    private val httpClient: OkHttpClient,
    private val axonUtils: AxonUtils2,
    private val outputPath: String,
    private val cortexUtils: CortexUtils,
    private val assetsFileEtagRepository: EtagsRepository
) : AssetDownloader {

    /**
     * Comparing canonical paths resolves ".." segments and symbolic links before the check. The
     * separator added to the base keeps a sibling such as /data/outer from matching /data/out,
     * while the folder itself still counts as inside.
     */
    private fun isInsideFolder(folder: File, target: File): Boolean {
        val basePath = folder.canonicalPath
        val prefix = if (basePath.endsWith(File.separator)) basePath else basePath + File.separator
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(prefix)
    }

    /**
     * mkdir creates only the last path segment, so the parent output folder must already exist;
     * otherwise the later write fails and is reported as a save error.
     */
    private fun createStepAssetsFolderIfNotExist(stepAssetsFilePath: String) {
        val folder = File(stepAssetsFilePath)
        if (!folder.exists()) {
            folder.mkdir()
        }
    }

    /**
     * A non-2xx status and any exception both become a FAULT_DOWNLOAD_FAILED fault. On success the
     * body stream is returned open for the caller to read while saving.
     */
    private fun downloadFileFromUrl(url: String): AxonResult<InputStream> {
        val request = Request.Builder().url(url).build()

        return try {
            val response = httpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IOException("Unexpected status ${response.code}")
            }
            AxonResult.Success(response.body!!.byteStream())
        } catch (e: Exception) {
            AxonResult.Error(axonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED"))
        }
    }

    private fun parseAssets(
        responseAsJsonObject: JsonObject?,
    ): List<Asset> {
        val type = object : TypeToken<ArrayList<Asset>>() {}.type
        return Gson().fromJson<List<Asset>>(responseAsJsonObject?.get("data"), type)
    }

    override suspend fun download(
        studyId: String
    ): AxonResult<List<Pair<String, Fault?>>> {
        // The result is an Error only when fetching the asset list fails; per-file failures are
        // reported inside a Success.
        return when (val studyAssets: AxonResult<List<Asset>> = fetchStudyAssets(studyId)) {
            is AxonResult.Error -> AxonResult.Error(studyAssets.fault)
            is AxonResult.Success -> downloadFiles(
                files = studyAssets.data,
                downloadPath = outputPath
            )
        }
    }

    suspend fun downloadFiles(
        files: List<Asset>,
        downloadPath: String
    ): AxonResult<List<Pair<String, Fault?>>> {
        return withContext(Dispatchers.IO) {
            val results = arrayListOf<Pair<String, Fault?>>()

            files.forEach {
                // An asset is skipped only when its file exists and the repository holds the same
                // ETag for it; if either check fails, the asset is downloaded again.
                if (axonUtils.fileExists(downloadPath + "/" + it.stepId, it.filename) && assetsFileEtagRepository.isFileEtagUpToDate(
                        it.filename,
                        it.ETag
                    )
                ) {
                    results.add(Pair(it.filename, null))
                } else {
                    // A direct url takes precedence; otherwise the API client fetches the file by
                    // its path.
                    val result = when{
                        it.url != null -> downloadFileFromUrl(it.url)
                        else -> when(val result = apiClient.downloadFileAtPath(it.path)!!){
                            is CortexResult.Error -> AxonResult.Error(result.fault)
                            is CortexResult.Success -> AxonResult.Success(result.data)
                        }
                    }

                    // The original fault is replaced by a generic FAULT_DOWNLOAD_FAILED fault.
                    when (result) {
                        is AxonResult.Error -> results.add(
                            Pair(
                                it.filename,
                                axonUtils.createLegacyAxonFault("FAULT_DOWNLOAD_FAILED")
                            )
                        )
                        is AxonResult.Success -> {
                            try {
                                val stepAssetsFilePath = outputPath + "/" + it.stepId
                                val outputFolder = File(outputPath + "/")
                                // Example: with outputPath /data/out and stepId ../x, the step
                                // folder resolves to /data/x, fails this check and is reported as
                                // a save error instead of being written outside. The filename is
                                // checked the same way.
                                if (!isInsideFolder(outputFolder, File(stepAssetsFilePath)) ||
                                    !isInsideFolder(outputFolder, File(stepAssetsFilePath, it.filename))
                                ) {
                                    throw IOException("Asset path is outside of the output folder")
                                }
                                createStepAssetsFolderIfNotExist(stepAssetsFilePath)
                                // Image assets are decoded into a bitmap and written through
                                // saveBitmapFile; other MIME types are copied straight from the
                                // stream.
                                if (it.mime.startsWith("image")) {
                                    val bitmap = BitmapFactory.decodeStream(result.data)
                                    axonUtils.saveBitmapFile(
                                        stepAssetsFilePath,
                                        it.filename,
                                        bitmap
                                    )
                                } else {
                                    axonUtils.saveInputStreamAsFile(
                                        it.filename,
                                        result.data,
                                        stepAssetsFilePath
                                    )
                                }

                                results.add(Pair(it.filename, null))
                                // The ETag is stored only after a successful save, so a failed
                                // write leaves no record and the asset is fetched again next time.
                                assetsFileEtagRepository.saveFileEtag(it.filename, it.ETag)
                            } catch (e: Exception) {
                                Log.d(TAG, "Failed downloading file ${it.filename} : ${e.message}")
                                results.add(
                                    Pair(
                                        it.filename,
                                        axonUtils.createLegacyAxonFault("FAULT_FILE_SAVE_ERROR")
                                    )
                                )
                            }
                        }
                    }
                }
            }

            // Always Success: the list pairs each processed filename with a null fault if it was
            // saved or already current.
            AxonResult.Success(results)
        }
    }

    suspend fun fetchStudyAssets(
        studyId: String,
    ): AxonResult<List<Asset>> {
        // The study id is sent as the c_study parameter of the study_task_assets route.
        val route = cortexUtils.routeFromComponents("routes", "study_task_assets")
        val params =
            APIParameterFactory.parametersWithCustomParameters("c_study", studyId)
        return when (val result = apiClient.get(route, params)!!) {
            is CortexResult.Error -> AxonResult.Error(result.fault)
            is CortexResult.Success -> AxonResult.Success(parseAssets(axonUtils.getJSonObjectFromResponseBody(result.data)))
        }
    }


    companion object {
        const val TAG = "AxonAssetDownloader"
    }
}
