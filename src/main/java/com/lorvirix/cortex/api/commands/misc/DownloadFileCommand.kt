/*
 * Downloads a file through the API and hands its raw byte stream to the callback. The path is
 * rewritten by the helper into the form the API accepts, and the call is enqueued to run
 * asynchronously. Each response ends in one of three ways: a direct callback with a fault parsed
 * from an error body, a direct callback with the body's stream, or an exception passed to the
 * helper.
 */
package com.lorvirix.cortex.api.commands.misc

import android.util.Log
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.InputStream

class DownloadFileCommand(private val commandHelper: CommandHelper) {

    fun execute(filePath: String, callback: ObjectFaultCallback<InputStream>) {
        val call = commandHelper.api.downloadFileAtPath(
                commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(
                        filePath
                )
        )
        call.enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                Log.e("#NET#", ">>> onFailure " + this.javaClass.toString() +
                        " url: " + call.request().url.toString(), t)
                commandHelper.handleException(t, callback)
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {

                Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())
                // A failed response becomes a fault only when its error body holds JSON from which
                // a fault can be extracted. Otherwise control falls through, and since an
                // unsuccessful Retrofit response has no body, it ends at the exception below.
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
                // The media type is compared after dropping parameters. For example,
                // "application/json; charset=utf-8" counts as JSON and goes to the exception,
                // "image/png" is streamed, and a missing Content-Type header also counts as
                // non-JSON.
                if (body != null && "application/json" != response.raw()
                                .headers.get("Content-Type")?.substringBefore(';')?.trim()) {
                    // The stream is not closed here, so reading and closing it is left to the
                    // callback.
                    callback.call(body.byteStream(), null)
                    return
                }
                commandHelper.handleException(
                        RuntimeException("Unable to parse input stream from " + call.request().url),
                        callback
                )
            }
        })
    }
}
