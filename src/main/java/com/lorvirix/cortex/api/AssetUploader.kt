/*
 * Uploads raw bytes or a compressed bitmap as a multipart form POST to the upload URL of a
 * FileUpload, running the work on an IO coroutine scope. uploadData and uploadImage each wrap
 * their bytes in an UploadOperation and hand it to the private uploadFile, which builds the form,
 * blocks on the call and returns the already closed response. Progress and the start of an upload
 * are broadcast on the notificationBus from inside the request body. Only uploadData broadcasts
 * success or failure, and only it retries once after a 403 when auto-refresh headers are enabled;
 * uploadImage reports through its callback instead.
 */
package com.lorvirix.cortex.api

import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat
import android.os.Bundle
import android.util.Log

import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.FileUpload

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Class responsible for uploading data and images to the upload targets of FileUpload objects.
 * <p>
 * There are two main methods: one to upload generic data and one to upload an image.
 * <p>
 */
class AssetUploader(
    val sessionInfo: SessionInfo,
    val notificationBus: NotificationBus,
    val httpClient: OkHttpClient,
    val faultHelper: FaultHelper
) {
    /**
     * A plain Job rather than a supervisor, so a launched child that fails with an uncaught
     * exception cancels this job and, with it, the whole scope.
     */
    private val uploaderJob = Job()
    /**
     * The IO dispatcher is used because uploadFile blocks the thread on execute().
     */
    private val uploaderScope = CoroutineScope(Dispatchers.IO + uploaderJob)

    companion object {
        const val TAG = "AssetUploader"
    }

    private fun uploadCompleted(upload: UploadOperation) {
        notificationBus.broadcast("kMDNotificationUploadOperationEndedSuccessfully", upload)
        Log.d(TAG, "completed: " + upload.description())
    }

    /**
     * Unlike the other two broadcast helpers, this one is public, so code outside the class can
     * also send the failure notification.
     */
    fun uploadFailed(upload: UploadOperation) {
        notificationBus.broadcast("kMDNotificationUploadOperationEndedErroneously", upload)
        Log.d(TAG, "failed: " + upload.description())
    }

    private fun uploadStarted(upload: UploadOperation) {
        notificationBus.broadcast("kMDStartedUploadOperation", upload)
        Log.d(TAG, "started: " + upload.description())
    }

    /**
     * Returns Success(true) for a 2xx response, an HttpFault carrying the status code for other
     * responses, and a fault built by faultHelper for an IOException; each of these paths sends
     * one end-of-upload notification first.
     */
    suspend fun uploadData(data: ByteArray, fileUpload: FileUpload): CortexResult<Boolean> {
        val upload = UploadOperation(fileUpload, data)
        try {
            var response = uploadFile(upload)
            // A missing config counts as auto refresh being disabled.
            val fileUploadAutoRefreshHeaders =
                sessionInfo.config?.enableFileUploadAutoRefreshHeaders ?: false
            if (response.isSuccessful) {
                uploadCompleted(upload)
                return CortexResult.Success(true)
            }
            // Only a 403 with the flag on goes on to the refresh path; for example, a 500, or a
            // 403 with the flag off, fails at once.
            return if (response.code != HttpURLConnection.HTTP_FORBIDDEN || !fileUploadAutoRefreshHeaders) {
                uploadFailed(upload)
                CortexResult.Error(
                    LocalFault.HttpFault(response.code)
                )
            } else {
                // Forbidden with auto refresh enabled: refresh the upload target, then send the
                // data again to the refreshed slot
                val refreshed = suspendCoroutine<Boolean> {
                    // The coroutine stays suspended until refreshUpload invokes this callback,
                    // which must resume it exactly once.
                    fileUpload.refreshUpload(object : BooleanCallback {
                        override fun call(status: Boolean) {
                            it.resume(status)
                        }
                    })
                }
                // When the refresh reports false, response is still the first 403, so the fault
                // carries 403.
                if (refreshed) response = uploadFile(upload)
                if (refreshed && response.isSuccessful) {
                    uploadCompleted(upload)
                    CortexResult.Success(true)
                } else {
                    uploadFailed(upload)
                    CortexResult.Error(LocalFault.HttpFault(response.code))
                }
            }
        } catch (ex: IOException) {
            Log.e(TAG, ">>> onFailure " + javaClass + " file: " + fileUpload.fileName, ex)
            uploadFailed(upload)
            return CortexResult.Error(faultHelper.createFault(ex))
        }
    }

    /**
     * Fire-and-forget: the result of uploadData is discarded, and callers learn the outcome only
     * from notificationBus broadcasts.
     */
    fun uploadFile(data: ByteArray, fileUpload: FileUpload) {
        uploaderScope.launch {
            uploadData(data, fileUpload)
        }
    }

    fun uploadImage(
        asset: Bitmap,
        fileUpload: FileUpload,
        callback: ObjectFaultCallback<Boolean>?
    ) {
        uploaderScope.launch {
            // A mime type that cannot be parsed gives null here, which leaves compressFormat null
            // and ends in the parse fault below.
            val contentType = fileUpload.mimeType().toMediaTypeOrNull()
            // The subtype is matched ignoring case, so "image/JPG" maps to JPEG, while
            // "image/webp" maps to null.
            val compressFormat: CompressFormat? =
                when {
                    contentType?.subtype.equals(
                        "png",
                        true
                    ) -> CompressFormat.PNG
                    contentType?.subtype.equals(
                        "jpg",
                        true
                    ) -> CompressFormat.JPEG
                    contentType?.subtype.equals(
                        "jpeg",
                        true
                    ) -> CompressFormat.JPEG
                    else -> null
                }

            val bos = ByteArrayOutputStream()
            // Quality 100 is passed for both formats; PNG is lossless and ignores it.
            val compressed = compressFormat != null && asset.compress(compressFormat, 100, bos)
            if (compressed) {
                try {
                    val data = bos.toByteArray()
                    // This path has no 403 refresh and sends no success or failure broadcast, only
                    // the start and progress updates from the body.
                    val response = uploadFile(UploadOperation(fileUpload, data))
                    val success = response.isSuccessful
                    val fault = if (!success) LocalFault.HttpFault(response.code) else null
                    // The callback runs on an IO thread, not on the main thread.
                    callback?.call(success, fault)
                } catch (ex: IOException) {
                    Log.e(TAG, ">>> onFailure " + javaClass, ex)
                    // On an IOException the result is null rather than false.
                    callback?.call(null, faultHelper.createFault(ex))
                }
            } else {
                // Reached both for an unsupported mime type and when compress() returns false.
                callback?.call(
                    false,
                    LocalFault.createLocalFault(
                        "kLocalFaultCodeCantParseErrorOrFault",
                        "Can't parse data into NSError nor MDFault objects.",
                        null
                    )
                )
            }
        }
    }

    /**
     * Blocks until the server answers, so it must be called off the main thread.
     */
    private fun uploadFile(upload: UploadOperation): Response {
        val contentType = upload.fileUpload.mimeType().toMediaTypeOrNull()

        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        // Field entries with a missing or blank key or value are skipped silently.
        upload.fileUpload.fields.forEach {
            val key = it["key"]
            val value = it["value"]
            if (key != null && key.isNotBlank() && value != null && value.isNotBlank()) {
                builder.addFormDataPart(key, value)
            }
        }

        val filename = upload.fileUpload.fileName
        builder.addFormDataPart(
            "file",
            filename,
            ProgressRequestBody(upload.data, contentType, object : ProgressListener {
                var progress = 0f
                override fun update(bytesRead: Long, contentLength: Long, done: Boolean): Float {
                    // For example, 512 of 2048 bytes gives 25. A contentLength of 0 makes this
                    // float division NaN or infinity instead of throwing.
                    progress = bytesRead.toFloat() / contentLength.toFloat() * 100
                    // The start notification depends on an update reporting exactly zero bytes,
                    // not on the request being sent.
                    if (progress == 0f) {
                        uploadStarted(upload)
                    }
                    upload.progress = progress

                    // Each update sends a fresh Bundle that carries only the filename and the
                    // percentage, not the operation itself.
                    val bundle = Bundle()
                    bundle.putString("filename", filename)
                    bundle.putFloat("progress", progress)
                    notificationBus.broadcast("kMDNotificationUploadOperationProgress", bundle)
                    return progress
                }
            })
        )

        val requestBody = builder.build()

        val request =
            Request.Builder().url(upload.fileUpload.uploadUrl).post(requestBody).build()
        Log.d(TAG, "Upload url is " + request.url)
        // The response is closed straight away without reading its body; callers use only code and
        // isSuccessful.
        return httpClient.newCall(request).execute().also { it.close() }
    }

    class UploadOperation(var fileUpload: FileUpload, var data: ByteArray) : Serializable {
        var progress = 0f

        /**
         * For example, progress 25f gives "%25.0 photo.png Avatar", because the float is printed
         * with its decimal.
         */
        fun description() = "%$progress ${fileUpload.fileName} ${fileUpload.name}"

        /**
         * Equality and hashCode depend only on fileUpload, so two operations with different data
         * for the same FileUpload are equal.
         */
        override fun equals(other: Any?): Boolean {
            if (other == null) {
                return false
            }
            if (other !is UploadOperation) {
                return false
            }
            return this.fileUpload == other.fileUpload
        }

        override fun hashCode(): Int {
            return fileUpload.hashCode()
        }
    }
}
