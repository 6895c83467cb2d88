/*
 * Starts an image upload and, when a facet is given, also caches the same bitmap through that
 * facet. The cache format is chosen from the upload's MIME type.
 */
package com.lorvirix.cortex.api.commands.misc

import android.graphics.Bitmap
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload

class UploadImageCommand(private val assetUploader: AssetUploader) {

    fun execute(
        image: Bitmap,
        fileUpload: FileUpload,
        facet: Facet?,
        callback: ObjectFaultCallback<Boolean>?
    ) {
        try {
            assetUploader.uploadImage(image, fileUpload, callback)

            // save the recently uploaded image as a file if necessary
            facet?.also {
                val contentType = fileUpload.mimeType()
                // Any type naming neither jpg/jpeg nor png, for example "image/webp", falls back
                // to JPEG.
                val format = when {
                    contentType.contains("jpg") || contentType.contains("jpeg") -> Bitmap.CompressFormat.JPEG
                    contentType.contains("png") -> Bitmap.CompressFormat.PNG
                    else -> Bitmap.CompressFormat.JPEG
                }
                it.cacheImage(image, format)
            }
        } catch (e: Exception) {
            // Exceptions thrown while starting the upload or caching are only printed, and this
            // method does not pass them to the callback.
            e.printStackTrace()
        }
    }
}
