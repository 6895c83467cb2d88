/*
 * Bridges Retrofit calls to the SDK's own callback types and handles side effects of responses.
 * The three wrapCallback overloads adapt a Callback<JsonObject> to an ObjectFaultCallback, an
 * ObjectsListCallback or a FaultCallback. Each first asks faultHelper for a fault in the response,
 * then checks the body, and sends a transport failure or a missing or mismatched body through the
 * matching handleException overload, so the caller gets a fault instead of an exception. Other
 * methods copy the CSRF token from response headers into sessionInfo, broadcast a new key and
 * fingerprint on notificationBus, and upload attachments for an instance's file properties.
 */
package com.lorvirix.cortex.api

import android.graphics.Bitmap
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.api.helpers.FileBodyProperty
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.BaseInstance
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import okhttp3.Headers
import org.koin.core.KoinComponent
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.InvalidObjectException

class CommandHelper(
    val httpClient: HttpClient,
    val sessionInfo: SessionInfo,
    val gson: Gson,
    val cortexParser: CortexParser,
    private val notificationBus: NotificationBus,
    private val assetUploader: AssetUploader,
    val cortexUtils: CortexUtils,
    val faultHelper: FaultHelper
) : KoinComponent {

    /**
     * Resolved from Koin on first access; the unsynchronized lazy mode assumes it is not first
     * touched from two threads at once.
     */
    val api: LorvirixApi by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<LorvirixApi>() }

    /**
     * Only overwrites sessionInfo.csrfToken when the header is present, so a response without it
     * keeps the old token, which HeaderInterceptor sends on later requests.
     */
    fun addCSRFTokenToHeadersIfExistsIn(headers: Headers) {
        headers.get("Lorvirix-Csrf-Token")?.let { sessionInfo.csrfToken = it }
    }

    /**
     * Does nothing when json or its "key" object is absent; the broadcast map stores the secret
     * under "key" and the fingerprint under "fingerprint".
     */
    fun checkForFingerprintAndKey(json: JsonObject?) {
        json?.let {
            it.getAsJsonObject("key")?.let {
                val key = it.getAsJsonPrimitive("secret").asString
                val fingerprint = it.getAsJsonPrimitive("fingerprint").asString

                val map = HashMap<String, String>()
                map["key"] = key
                map["fingerprint"] = fingerprint
                notificationBus.broadcast("kMDNotificationAPIFingerprintAndSecretDidChange", map)
            }
        }
    }

    /**
     * Each handleException overload turns the throwable into a fault via faultHelper and reports
     * it with no result; the list variant also reports hasMore as false.
     */
    fun handleException(throwable: Throwable, objectCallback: ObjectFaultCallback<*>) {
        objectCallback.call(null, faultHelper.createFault(throwable))
    }

    fun handleException(throwable: Throwable, objectCallback: ObjectsListCallback<*>) {
        objectCallback.call(null, false, faultHelper.createFault(throwable))
    }

    fun handleException(throwable: Throwable, objectCallback: FaultCallback) {
        objectCallback.call(faultHelper.createFault(throwable))
    }

    /**
     * Returns null only when the response has no body; otherwise Gson converts the JSON tree
     * directly into a LorvirixResponse.
     */
    fun transformToLorvirixResponse(response: Response<JsonObject>): LorvirixResponse? =
        response.body()?.let {
            gson.getAdapter(LorvirixResponse::class.java).fromJsonTree(it)
        }

    fun uploadAttachments(objectInstance: BaseInstance, body: Body) {
        val bodyAttachments = body.attachments
        val attachmentsInfo = body.attachmentsInfo
        uploadAttachments(objectInstance, bodyAttachments, attachmentsInfo)
    }

    private fun uploadAttachments(
        baseInstance: BaseInstance, bodyAttachments: List<FileBodyProperty>?,
        attachmentsInfo: Map<String, Any>
    ) {
        // Returns early when the body has no attachments or the instance has no file properties,
        // so no lookups or uploads happen.
        if (bodyAttachments == null || bodyAttachments.isEmpty()) return

        val instances = cortexUtils.getFilePropertiesRecursive(baseInstance, true)
        if (instances == null || instances.isEmpty()) return

        // Uploads whose fileName has no entry in attachmentsInfo are skipped.
        for (instance in instances) {
            val prop = instance.getValue() ?: continue
            for (photo in prop.uploads!!) {
                val attachment = attachmentsInfo[photo.fileName]
                if (attachment != null) {
                    val facet = prop.getFacet(photo.name)
                    // Bitmaps go through a fresh UploadImageCommand from Koin; any other value is
                    // serialized and sent by assetUploader, then cached on the facet if one exists
                    // for the upload's name.
                    if (attachment is Bitmap) {
                        getKoin().get<UploadImageCommand>().execute(attachment, photo, facet, null)
                    } else {
                        assetUploader.uploadFile(cortexUtils.serializeObject(attachment), photo)
                        facet?.cacheData(attachment)
                    }
                }
            }
        }
    }

    /**
     * Inline and reified so the `is T` check works at run time; as a public inline function it can
     * only touch public members, which is why it calls public properties and handleException. A
     * non-null convertFunc skips the parser and the type check entirely.
     */
    inline fun <reified T : ObjectInstance> wrapCallback(
        callback: ObjectFaultCallback<T>,
        noinline convertFunc: ((JsonObject) -> T)? = null
    ): Callback<JsonObject> {
        return object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                // Faults are checked before the body, so a fault response never reaches the parser
                // or convertFunc.
                val fault = faultHelper.tryExtractFault(response)
                if (fault != null) {
                    callback.call(null, fault)
                } else {
                    val body = response.body()

                    if (body != null) {
                        if (convertFunc != null) {
                            callback.call(convertFunc.invoke(body), null)
                        } else {
                            val objectInstance = cortexParser.createObjectInstance(body)
                            // A parsed instance of another ObjectInstance subtype is reported as
                            // an InvalidObjectException fault rather than passed on.
                            if (objectInstance is T) {
                                callback.call(objectInstance, null)
                            } else {
                                handleException(
                                    InvalidObjectException(
                                        "InstanceObject created does not match Type ${Int::class.java}" +
                                                " in ${call.request().url}"
                                    ), callback
                                )
                            }
                        }
                    } else {
                        handleException(
                            InvalidObjectException(
                                "Missing body for JSON object for ${call.request().url}"
                            ), callback
                        )
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                handleException(t, callback)
            }
        }
    }

    /**
     * Not reified, so the cast to List<T> below is unchecked under erasure and element types are
     * not verified there.
     */
    fun <T : ObjectInstance> wrapCallback(
        callback: ObjectsListCallback<T>,
        convertFunc: ((JsonObject) -> List<T>)? = null
    ): Callback<JsonObject> {
        return object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                val fault = faultHelper.tryExtractFault(response)
                if (fault != null) {
                    callback.call(null, false, fault)
                } else {
                    val body = response.body()
                    if (body != null) {
                        // The body was just checked non-null, the only case in which
                        // transformToLorvirixResponse returns null.
                        val lorvirixResponse = transformToLorvirixResponse(response)!!

                        if (convertFunc != null) {
                            // hasMore always comes from the parsed LorvirixResponse, even when
                            // convertFunc builds the list.
                            callback.call(convertFunc.invoke(body), lorvirixResponse.hasMore(), null)
                        } else {
                            try {
                                // A missing parsedData is delivered as an empty list, with hasMore
                                // still taken from the response.
                                callback.call(
                                    (lorvirixResponse.parsedData ?: emptyList<T>()) as List<T>,
                                    lorvirixResponse.hasMore(),
                                    null
                                )
                            } catch (e: ClassCastException) {
                                handleException(
                                    InvalidObjectException(
                                        "InstanceObject created does not match Type ${Int::class.java}" +
                                                " in ${call.request().url}"
                                    ), callback
                                )
                            }
                        }
                    } else {
                        handleException(
                            InvalidObjectException(
                                "Missing body for JSON object for ${call.request().url}"
                            ), callback
                        )
                    }
                }
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                handleException(t, callback)
            }
        }
    }

    /**
     * On success onSuccess runs first with the body, then callback receives null; on a fault
     * onSuccess is skipped and callback receives the fault, so callback is called exactly once per
     * response.
     */
    fun wrapCallback(
        callback: FaultCallback,
        onSuccess: ((JsonObject) -> Unit)? = null
    ): Callback<JsonObject> {
        return object : Callback<JsonObject> {
            override fun onResponse(
                call: Call<JsonObject>,
                response: Response<JsonObject>
            ) {
                val fault = faultHelper.tryExtractFault(response)
                if (fault == null) {
                    if (onSuccess != null) {
                        onSuccess.invoke(response.body()!!)
                    }
                }
                callback.call(fault)
            }

            override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                handleException(t, callback)
            }
        }
    }
}
