package com.lorvirix.cortex.api

import android.graphics.Bitmap

import com.google.gson.JsonElement
import com.lorvirix.cortex.api.commands.delegates.AccountDelegate
import com.lorvirix.cortex.api.commands.delegates.ConnectionDelegate
import com.lorvirix.cortex.api.commands.delegates.InviteDelegate
import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse
import com.lorvirix.cortex.model.contextobjects.BaseInstance
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

import java.io.InputStream

import okhttp3.Response

/**
 * defines the entry points of the Cortex sdk
 */
interface MdCortex:
    NotificationDelegate,
    OrgDelegate,
    InviteDelegate,
    ConnectionDelegate,
    AccountDelegate {


    /**
     * the app api key
     */
    val appApiKey: String?

    /**
     * the url that points to cortex
     */
    val apiUrl: String

    /**
     * the fcm registration id
     */
    var fcmRegid: String?

    /**
     * the preferred locale
     */
    var preferredLocale: String?

    /**
     * initialize the SDK with an app api key, on a specific server
     * This method needs to be called once before any call to Cortex is done
     *
     * @param config url and api keys, see @CortexConfig
     * @return a [Fault] if the initialization failed, see [Fault]
     */
    suspend fun initialize(config: CortexConfig): Fault?


    /**
     * performs a GET request on the given path
     *
     * @param path the relative path of the request
     * @param queryParameters additional query parameters to append to the path, it can be null check [APIParameters]
     * @param callback provides the result of the operation, see [ObjectFaultCallback]
     */
    fun get(path: String, queryParameters: APIParameters?, callback: ObjectFaultCallback<Response>)

    /**
     * Suspending form of the callback get. The result is nullable, so callers must handle null as
     * well as the CortexResult itself.
     */
    suspend fun get(path: String, params: APIParameters?): CortexResult<Response>

    fun post(path: String, queryParameters: APIParameters?, jsonBody: JsonElement?, callback: ObjectFaultCallback<Response>)

    /**
     * jsonBody may be null here, while both put variants require one.
     */
    suspend fun post(path: String, queryParameters: APIParameters?, jsonBody: JsonElement?): CortexResult<Response>

    suspend fun put(path: String, queryParameters: APIParameters?, jsonBody: JsonElement): CortexResult<Response>

    fun put(path: String, queryParameters: APIParameters?, jsonBody: JsonElement, callback: ObjectFaultCallback<Response>)

    /**
     * The InputStream inside the result holds an open resource. Whoever receives it should close
     * it when done.
     */
    suspend fun downloadFileAtPath(filePath: String): CortexResult<InputStream>?

    suspend fun downloadImage(facet: Facet): FetchResponse<Bitmap, Fault>?

    /**
     * updates a ContextObject passing an ObjectId
     * @param pluralContext the object type e.g. accounts
     * @param objectId the id of the object to update
     * @param body the changes to apply
     * @return the updated object
     */
    suspend fun updateObject(pluralContext: String, objectId: ObjectId, body: Body): CortexResult<ObjectInstance>?

    suspend fun uploadData(data: ByteArray, upload: FileUpload): CortexResult<Boolean>

    suspend fun synchronizeObject(baseInstance: BaseInstance, parameters: APIParameters): CortexResult<ObjectInstance>?
}
