package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.Constants
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse
import com.lorvirix.cortex.model.contextobjects.Facet
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.text.Regex

class DownloadImageCommand(private val commandHelper: CommandHelper, private val assetManager: AssetManager) {

    /**
     * When an instance of this class updates an image in the file inventory, it needs to
     * override the file's temporary etag.  To accomplish this, a temporary file must exist with the given
     * temporary etag (e.g. "a34_b2_logo.png-to-be-determined-").  If these conditions are met,
     * this method will rename the CURRENT temporary etag file (a34_b2_logo.png-to-be-determined-) to the
     * new etag (a34_b2_logo.png_34).
     */
    private fun updateTemporaryETagInFileInventory(fileName: String) {
        // make sure the file given is appropriately named
        val fileSplit = fileName.split("_")
        if (fileSplit.isEmpty()) {
            // nothing to update
            return
        }

        // remove the etag off of the file name
        val fileSplitWithLastElementRemoved = fileSplit.subList(0, fileSplit.size - 1)
        // e.g. "a34_b2_logo.png_34" splits into four parts. Dropping the last part and rejoining
        // with "_" gives "a34_b2_logo.png".
        var name = ""
        fileSplitWithLastElementRemoved.forEachIndexed { index, nameSection ->
            name += nameSection
            if (index < fileSplitWithLastElementRemoved.size - 1) {
                name += "_"
            }
        }
        val temporaryETagFileName =  name + Constants.kUnknownETag

        // rename this file in the inventory to match its new e-tag
        if (temporaryETagFileName != fileName) {
            val temporaryFile = File(temporaryETagFileName)
            val eTagFile = File(fileName)

            assetManager.moveFile(temporaryFile, eTagFile)
        }

        // The negative lookahead keeps fileName itself, while other files beginning with name,
        // including the temporary etag file, are removed.
        assetManager.deleteAllFilesMatchingRegularExpression(Regex("(?!" + fileName + ")" + name + ".*"))
    }

    fun execute(filePath: String, fileSavePath: String?, callback: ObjectFaultCallback<Bitmap>) {
        // An explicit save path takes precedence. Otherwise the image is stored under a file name
        // derived from the request path.
        val fileNameToSave = fileSavePath ?: commandHelper.cortexUtils.getPathAsFileName(
                filePath
        )

        val call = commandHelper.api.downloadFileAtPath(
                commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(
                        filePath
                )
        )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + this.javaClass.toString(), t)
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())
                if (!response.isSuccessful) {
                    response.errorBody()?.also { body ->
                        commandHelper.faultHelper.consumeJsonFromResponseBody(body)?.also {
                            commandHelper.faultHelper.tryExtractFault(it)?.also { fault ->
                                callback.call(null, fault)
                                return
                            }
                        }
                    }
                }
                val body = response.body()

                if (body != null) {
                    val contentType = response.raw()
                            .headers.get("Content-Type")
                    if ("application/json" != contentType?.substringBefore(';')?.trim()) {
                        // use closes the response stream once decoding and saving finish,
                        // including on the early return inside.
                        body.byteStream().use { inputStream ->
                            val image = BitmapFactory.decodeStream(inputStream)
                            // Without a Content-Type header the decoded bitmap is discarded and
                            // the call falls through to the parse error below.
                            if (contentType != null) {
                                val format = when {
                                    // Content types other than jpg, jpeg or png are saved as JPEG.
                                    contentType.contains("jpg") || contentType.contains("jpeg") -> Bitmap.CompressFormat.JPEG
                                    contentType.contains("png") -> Bitmap.CompressFormat.PNG
                                    else -> Bitmap.CompressFormat.JPEG
                                }
                                // save the image as a file
                                image?.also {
                                    // A failed decode (null image) is not saved but is still
                                    // passed to the callback with no fault.
                                    assetManager.saveImage(it, format, 100, fileNameToSave)
                                }
                                callback.call(image, null)
                                return
                            }
                        }
                    }
                }
                commandHelper.handleException(
                        RuntimeException("Unable to parse bitmap from " + call.request().url),
                        callback
                )
            }
        })
    }

    suspend fun execute(facet: Facet) : FetchResponse<Bitmap, Fault> {
        // The same cache filename serves as the inventory lookup key and as the save path for a
        // fresh download.
        val filename = facet.getCacheFilename()
        // update the temporary etag in the file inventory (if necessary)
        updateTemporaryETagInFileInventory(filename)

        var result = assetManager.getImageFromFile(filename)

        // Only a cache hit returns early. A missing file or any other data source leads to
        // clearing old copies and a network fetch.
        if (result?.second == DataSource.Cache) {
            // we got the image straight from the filename, return it
            return FetchResponse(result.first)
        }

        // we did NOT get the image from a file from the filename, which probably means its updated etag has been changed
        // delete all files referenced by the path
        val regexForAllOldFilesWithSameOriginalFileName = "${commandHelper.cortexUtils.getPathAsFileName(facet.getPath())}_[0-9a-fA-F]+"
        // Matches the path's file name plus "_" and a hex etag, e.g. "<name>_34", so stale
        // versions are removed before the new download is saved.
        assetManager.deleteAllFilesMatchingRegularExpression(Regex(regexForAllOldFilesWithSameOriginalFileName))

        // fetch the file from the api
        val path = if (facet.getPath().startsWith("/")) {
            // A leading "/" is stripped before the path goes to the callback-based execute.
            facet.getPath().substring(1)
        } else {
            facet.getPath()
        }
        // The callback resumes the coroutine, passing result and fault through. A second call
        // would resume twice and throw, so the callback must fire once.
        return suspendCoroutine { continuation ->
            execute(path, filename, object: ObjectFaultCallback<Bitmap> {
                override fun call(result: Bitmap?, fault: Fault?) {
                    continuation.resume(FetchResponse(result, fault))
                }
            })
        }
    }
}
