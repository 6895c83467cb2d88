/*
 * Acts as the app's single entry point to the Cortex HTTP API. It implements MdCortex and forwards
 * notification, org, invite, connection and account calls to the injected delegates through Kotlin
 * interface delegation. Session-backed properties read and write the nullable sessionInfo, so they
 * yield null or do nothing when there is no session. The HTTP verbs all go to httpClient.execute
 * with a method string; each suspending variant wraps a callback form in suspendCoroutine. Object,
 * file and image work is done by command objects requested from Koin on every call. initialize
 * must run first: it configures the session, then the locale, then loads public org info and
 * optionally checks content.
 */
package com.lorvirix.cortex.api

import android.app.Application
import android.graphics.Bitmap

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.api.commands.delegates.AccountDelegate
import com.lorvirix.cortex.api.commands.delegates.ConnectionDelegate
import com.lorvirix.cortex.api.commands.delegates.InviteDelegate
import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.FetchResponse
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.BaseInstance
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationsManager

import java.io.InputStream

import okhttp3.Response

import org.koin.core.KoinComponent
import org.koin.core.qualifier.named

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Cortex API client.  All API access is defined here, leveraging the Network Module for HTTP access.
 *
 *
 * @property context Android application instance
 * @property sessionInfo saved session info
 * @property httpClient network module accessor
 * @property notificationManager notifications accessor
 * @property classContextMapper mapper between contexts and their classes
 */
class CortexClient(
        val context: Application,
        internal val sessionInfo: SessionInfo?,
        private val httpClient: HttpClient,
        private val notificationManager: NotificationsManager,
        private val classContextMapper: ClassContextMapper,
        notificationDelegate: NotificationDelegate,
        orgDelegate: OrgDelegate,
        inviteDelegate: InviteDelegate,
        connectionDelegate: ConnectionDelegate,
        accountDelegate: AccountDelegate
) : MdCortex,
        NotificationDelegate by notificationDelegate,
        OrgDelegate by orgDelegate,
        InviteDelegate by inviteDelegate,
        ConnectionDelegate by connectionDelegate,
        AccountDelegate by accountDelegate {

    /**
     * Reads and writes go straight to sessionInfo: with no session the getter returns null and the
     * setter silently does nothing; preferredLocale below follows the same rule.
     */
    override var fcmRegid: String?
        get() = sessionInfo?.fcmRegid
        set(regid) {
            sessionInfo?.fcmRegid = regid
        }

    override var preferredLocale: String?
        get() = sessionInfo?.locale
        set(locale) {
            sessionInfo?.locale = locale
        }

    /**
     * Null when there is no session or when the session has no config.
     */
    override val appApiKey: String?
        get() = sessionInfo?.config?.clientKey

    /**
     * Computed on every read from the HTTP client's editable endpoint, so it reflects that
     * endpoint at the moment of the call rather than a stored copy.
     */
    override val apiUrl: String
        get() = httpClient.getEditableEndpoint().toString()

    /**
     * Null without a session; orgName and bundleVersion both derive from this value, and
     * bundleVersion falls back to schemasETag when it is null.
     */
    val currentOrg: Org?
        get() = sessionInfo?.currentOrg

    val orgName: String?
        get() = currentOrg?.name

    val schemasETag: String?
        get() = sessionInfo?.schemasETag

    /*
     * Indicates whether file upload expired headers should be refreshed automatically or not.
     */
    internal val isEnabledFileUploadExpiredHeadersAutoRefresh: Boolean
        get() = sessionInfo?.config?.enableFileUploadAutoRefreshHeaders ?: false

    /**
     * Headers live on the shared httpClient, so a header added or removed here affects every later
     * request this class sends through it.
     */
    fun addHeader(name: String, value: String) {
        httpClient.addHeader(name, value)
    }

    fun headersContain(headerName: String): Boolean {
        return httpClient.containsHeader(headerName)
    }

    /**
     * Returns the HTTP client's own answer about whether the named header was removed.
     */
    fun removeHeader(headerName: String): Boolean {
        return httpClient.removeHeader(headerName)
    }

    /**
     * Lookup and registration are forwarded unchanged to classContextMapper; a null type is passed
     * through as given, and the mapper decides what it matches.
     */
    fun getClassForContext(context: String, type: String?): Class<out ObjectInstance>? {
        return classContextMapper.getClassForContext(context, type)
    }

    fun registerContextClass(context: String, pluralContext: String, type: String?, contextClass: Class<out ObjectInstance>): Boolean {
        return classContextMapper.registerContextClass(context, pluralContext, type, contextClass)
    }

    fun getRegisteredContexts(): String? {
        return classContextMapper.getRegisteredContexts()
    }

    /**
     * Gets the commonly used bundle version, the current org one when there is a current org or the schemas one otherwise
     * @return bundle version
     */
    val bundleVersion: String?
        get() = if (this.currentOrg != null) this.currentOrg!!.bundleVersion else sessionInfo?.schemasETag

    //region private functions
    internal fun setupPreferredLanguageFromConfig(config: CortexConfig) {
        // Goes through the preferredLocale setter, so the locale is stored in sessionInfo, or
        // dropped when there is no session.
        this.preferredLocale = config.preferredLocale
    }

    internal fun setupSessionInfo(config: CortexConfig) {
        // Does nothing when sessionInfo is null; the context is passed along with the config.
        sessionInfo?.configureWith(context, config)
    }
    //endregion

    //initialization methods
    override suspend fun initialize(config: CortexConfig): Fault? {
        // Order matters: the session is configured first, then the locale, then public org info is
        // requested; a fault at the org step is returned at once and no content download is
        // attempted.
        this.setupSessionInfo(config)
        this.setupPreferredLanguageFromConfig(config)
        val orgInfoResult = this.getPublicOrgInfo()
        return when (orgInfoResult) {
            is CortexResult.Error -> orgInfoResult.fault
            else -> {
                // With content checking switched off, a successful org lookup ends initialization
                // and the function returns null, meaning no fault.
                if (!config.checkForContentDownload) {
                    return null
                }
                // The downloader is requested from Koin through the companion object; its fault,
                // if any, becomes the result of initialize, and a success yields null.
                val contentDownloader: ContentDownloaderCommand = getKoin().get()
                val contentDownloaderResult = contentDownloader.execute()
                when (contentDownloaderResult) {
                    is CortexResult.Error -> contentDownloaderResult.fault
                    else -> null
                }
            }
        }
    }


    //Low Level methods
    /*
     * Performs a GET request.
     *
     * path: API path.
     * queryParameters: parameters to send.
     * callback: asynchronous callback
     */
    override fun get(path: String, queryParameters: APIParameters?, callback: ObjectFaultCallback<Response>) = this.httpClient.execute("GET", path, queryParameters, null, callback)

    /*
     * Performs a GET request and suspends until its result is available.
     */
    override suspend fun get(path: String, params: APIParameters?): CortexResult<Response> = suspendCoroutine { continuation ->
        val callback = ObjectFaultCallback<Response> { response, fault ->
            if (fault != null) {
                // The branch keys on the fault: whenever the fault is null the response is wrapped
                // as success exactly as received, without further checks.
                continuation.resume(CortexResult.Error(fault))
            } else {
                continuation.resume(CortexResult.Success(response))
            }
        }
        // Reuses the callback form of get; the coroutine stays suspended until httpClient invokes
        // the callback.
        this@CortexClient.get(path, params, callback)
    }

    /*
     * Performs a DELETE request.
     *
     * path: API path.
     * queryParameters: parameters to send.
     * callback: asynchronous callback
     */
    fun delete(path: String, queryParameters: APIParameters?, callback: ObjectFaultCallback<Response>) = this.httpClient.execute("DELETE", path, queryParameters, null, callback)

    /*
     * Performs a POST request.
     *
     * path: API path.
     * queryParameters: parameters to send.
     * jsonBody: json structure to send.
     * callback: asynchronous callback
     */
    override fun post(path: String, queryParameters: APIParameters?, jsonBody: JsonElement?, callback: ObjectFaultCallback<Response>) = this.httpClient.execute("POST", path, queryParameters, jsonBody, callback)

    /*
     * Performs a POST request and suspends until its result is available.
     */
    override suspend fun post(path: String, queryParameters: APIParameters?, jsonBody: JsonElement?): CortexResult<Response> = suspendCoroutine { continuation ->
        val callback = ObjectFaultCallback<Response> { response, fault ->
            if (fault != null) {
                // Same rule as the suspending get: a non-null fault means Error, anything else
                // means Success.
                continuation.resume(CortexResult.Error(fault))
            } else {
                continuation.resume(CortexResult.Success(response))
            }
        }
        this@CortexClient.post(path, queryParameters, jsonBody, callback)
    }

    /*
     * Performs a PUT request.
     *
     * path: API path.
     * queryParameters: parameters to send.
     * jsonBody: json structure to send.
     * callback: asynchronous callback
     */
    override fun put(path: String, queryParameters: APIParameters?, jsonBody: JsonElement, callback: ObjectFaultCallback<Response>) = this.httpClient.execute("PUT", path, queryParameters, jsonBody, callback)

    /*
     * Performs a PUT request and suspends until its result is available.
     */
    override suspend fun put(path: String, queryParameters: APIParameters?, jsonBody: JsonElement): CortexResult<Response> = suspendCoroutine { continuation ->
        val callback = ObjectFaultCallback<Response> { response, fault ->
            if (fault != null) {
                continuation.resume(CortexResult.Error(fault))
            } else {
                continuation.resume(CortexResult.Success(response))
            }
        }
        // Calls httpClient directly with PUT, which matches what the callback form of put does.
        this@CortexClient.httpClient.execute("PUT", path, queryParameters, jsonBody, callback)
    }


    /*
     * Performs a PATCH request.
     *
     * path: API path.
     * queryParameters: parameters to send.
     * jsonBody: json structure to send.
     * callback: asynchronous callback
     */
    fun patch(path: String, queryParameters: APIParameters?, jsonBody: JsonElement?, callback: ObjectFaultCallback<Response>) = this.httpClient.execute("PATCH", path, queryParameters, jsonBody, callback)

    //region objects api
    /*
     * Retrieves an object instance from the API.
     */
    suspend fun getObject(pluralContext: String, objectId: ObjectId, parameters: APIParameters): CortexResult<ObjectInstance> = getKoin().get<GetObjectCommand>().execute(pluralContext, objectId, parameters)

    /*
     * Retrieves object instances from the API.
     */
    suspend fun listObjects(pluralContext: String, params: APIParameters): CortexResult<out List<ObjectInstance>> = suspendCoroutine { continuation ->
        val callback = ObjectsListCallback<ObjectInstance> { list, hasMore, fault ->
            if (list != null) {
                // Unlike the HTTP wrappers, the choice keys on the list: a non-null list is a
                // success even if a fault arrived with it, and the hasMore flag is not carried
                // into the result.
                continuation.resume(CortexResult.Success(list))
            } else {
                continuation.resume(CortexResult.Error(fault))
            }
        }
        getKoin().get<ListObjectsCommand>().execute(pluralContext, params, callback)
    }

    /*
     * Performs an Object Instance update
     */
    override suspend fun updateObject(pluralContext: String, objectId: ObjectId, body: Body): CortexResult<ObjectInstance> = suspendCoroutine {
        // Success depends on a non-null object; otherwise the fault is wrapped as it was received.
        val callback = ObjectFaultCallback<ObjectInstance> { objectInstance, fault ->
            if (objectInstance != null) {
                it.resume(CortexResult.Success(objectInstance))
            } else {
                it.resume(CortexResult.Error(fault))
            }
        }
        // The command is requested from Koin on every call and reports through the callback, which
        // resumes this coroutine.
        getKoin().get<UpdateObjectCommand>().execute(pluralContext, objectId, body, callback)
    }

    /*
     * Performs an Object Instance creation
     */
    fun createObject(pluralContext: String, body: Body, callback: ObjectFaultCallback<ObjectInstance>) = getKoin().get<CreateObjectCommand>().execute(pluralContext, body, callback)

    /*
     * Deletes an Object Instance
     */
    fun deleteObject(pluralContext: String, objectId: ObjectId, reason: APIParameters, callback: FaultCallback) = getKoin().get<DeleteObjectCommand>().execute(pluralContext, objectId, reason, callback)

    /*
     * Deletes an Account
     */
    fun deleteAccount(accountId: ObjectId, reason: APIParameters, callback: FaultCallback) = getKoin().get<DeleteObjectCommand>().execute("accounts", accountId, reason, callback)

    /*
     * Retrieves a File Instance from the API
     */
    fun downloadFileAtPath(filePath: String, callback: ObjectFaultCallback<InputStream>) = getKoin().get<DownloadFileCommand>().execute(filePath, callback)

    /*
     * Retrieves a file Instance from the API
     */
    override suspend fun downloadFileAtPath(filePath: String): CortexResult<InputStream> = suspendCoroutine {
        // As in updateObject, a non-null stream means success regardless of the fault; the caller
        // receives the stream and must read it.
        val callback = ObjectFaultCallback<InputStream> { inputStream, fault ->
            if (inputStream != null) {
                it.resume(CortexResult.Success(inputStream))
            } else {
                it.resume(CortexResult.Error(fault))
            }
        }
        getKoin().get<DownloadFileCommand>().execute(filePath, callback)
    }

    /*
     * Downloads a bitmap for the passed Facet.
     */
    override suspend fun downloadImage(facet: Facet): FetchResponse<Bitmap, Fault> = getKoin().get<DownloadImageCommand>().execute(facet)

    /*
     * Uploads an image for the given file upload and facet
     */
    fun uploadImage(image: Bitmap, fileUpload: FileUpload, facet: Facet, callback: ObjectFaultCallback<Boolean>) = getKoin().get<UploadImageCommand>().execute(image, fileUpload, facet, callback)

    /*
     * Uploads data for the given file upload
     */
    override suspend fun uploadData(data: ByteArray, upload: FileUpload): CortexResult<Boolean> = getKoin().get<AssetUploader>().uploadData(data, upload)

    /*
     * Synchronize an Object Instance with the API, overwriting whatever the current object has.
     */
    override suspend fun synchronizeObject(baseInstance: BaseInstance, parameters: APIParameters): CortexResult<ObjectInstance> {
        // objectDefinition must be set, because the !! throws NullPointerException otherwise; its
        // plural name selects the API collection.
        val pluralContext = baseInstance.objectDefinition!!.pluralNameForAPICalls()
        val objectId = baseInstance.id

        val result = this.getObject(pluralContext, objectId, parameters)
        if (result is CortexResult.Success) {
            // The fetched data is copied into the caller's instance before it is returned, so
            // local values are overwritten in place.
            baseInstance.updateWithObjectInstance(result.data)
            return CortexResult.Success(result.data)
        }

        // An error passes through unchanged and leaves baseInstance untouched.
        return result
    }

    /**
     * The local connection is refreshed only when a fresh one arrives; the callback receives the
     * raw connection-and-fault pair in both cases.
     */
    fun synchronizeConnection(connection: Connection, parameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {
        val connectionId = connection.id

        // Null parameters send the request without a query.
        this.getConnectionById(connectionId, parameters ?: APIParameters(), ObjectFaultCallback<Connection> { freshConnection, fault ->
            freshConnection?.let {
                connection.updateWithConnection(freshConnection)
            }
            callback.call(freshConnection, fault)
        })
    }

    /*
     * Reports through the callback whether a connection can be fetched with the given token.
     */
    fun testConnection(token: String, callback: FaultCallback) {
        // The fetched connection is discarded and only the fault reaches the caller; no query
        // parameters are sent with the token lookup.
        this.getConnectionByToken(token, null, ObjectFaultCallback<Connection> { _, fault ->
            callback.call(fault)
        })
    }


    /**
     * Builds a single-property Body from a plain map: for example mapOf("name" to "x", "size" to
     * 2) becomes the JSON object {"name":"x","size":2}, wrapped as one FastBodyProperty.
     */
    fun createListObject(path: String, infoBody: Map<String, Any>, account: Account, callback: ObjectFaultCallback<ObjectInstance>) {
        // Uses the Gson instance registered in Koin under the qualifier name gson.
        val gson = getKoin().get<Gson>(named("gson"))
        val element = gson.toJsonTree(infoBody, Map::class.java)
        // A Map serializes to a JSON object, which is what asJsonObject requires; any other
        // element type would throw here.
        val json = element.asJsonObject
        val property = FastBodyProperty(json)
        val body = Body()
        body.addProperty(property)
        getKoin().get<CreateListObjectCommand>().execute(path, body, account, callback)
    }

    /**
     * Overload for callers that already hold a built Body; both overloads end in the same command.
     */
    fun createListObject(path: String, body: Body, account: Account, callback: ObjectFaultCallback<ObjectInstance>) {
        getKoin().get<CreateListObjectCommand>().execute(path, body, account, callback)
    }

    /**
     * Example: plural name posts, id abc and propertyPath /comments give the path
     * posts/abc/comments, which is then sent as a plain GET with the given parameters.
     */
    fun getPropertyValue(instance: ObjectInstance, propertyPath: String, parameters: APIParameters, callback: ObjectFaultCallback<Response>) {
        // The three parts are joined with "/" (a leading slash of propertyPath is dropped).
        val path = instance.objectDefinition?.pluralNameForAPICalls() + "/" + instance.id.stringRepresentation() + "/" + propertyPath.trimStart('/')
        this@CortexClient.get(path, parameters, callback)
    }

    fun modifyPropertyValue(instance: ObjectInstance, propertyPath: String, value: Any, callback: ObjectFaultCallback<Response>) {
        var keyPath = propertyPath
        // Example: with plural name posts, id abc and propertyPath /a/b/c, the request path
        // becomes posts/abc/a/b/c.
        val path = instance.objectDefinition?.pluralNameForAPICalls() + "/" + instance.id.stringRepresentation() + "/" + keyPath.trimStart('/')
        // only the last path segment is used as the body key
        val lastSlash = keyPath.lastIndexOf("/")
        // Continuing the example, the last slash in /a/b/c is found, so the key becomes c; a path
        // with no slash is used whole as the key.
        if (lastSlash != -1 && lastSlash < keyPath.length) {
            keyPath = keyPath.substring(keyPath.lastIndexOf("/") + 1)
        }
        val body = JsonObject()
        // The value is always sent as text through toString, so 5 is sent as "5" and true as
        // "true"; for example {"c":"5"}.
        body.addProperty(keyPath, value.toString())
        // The PUT goes to the full path with no query parameters, and the body holds only the last
        // segment as its key.
        this@CortexClient.put(path, null, body, callback)
    }
    //endregion

    fun fetchConnectionthumbnail(connection: Connection, callback: BitmapCallbackBlock) {
        // A thumbnail already on the connection is returned at once, marked as coming from the
        // cache, with no fault and no request.
        if (connection.thumbnail != null) {
            callback.call(connection.thumbnail, DataSource.Cache, null)
            return
        }

        // A token, when present, is preferred over the connection id as the identifier for the
        // thumbnail request.
        connection.token?.let {
            // Compared with == true, so a null target counts as not targeting the current user,
            // and the target thumbnail is requested.
            if (connection.target?.isTargetingCurrentUser() == true) {
                this.getConnectionCreatorThumbnail(it, callback)
            } else {
                this.getConnectionTargetThumbnail(it, callback)
            }
            // Returns so that the id-based fallback below runs only for connections without a
            // token.
            return
        }

        // Same creator-or-target choice as above, but keyed by the connection id in string form.
        if (connection.target?.isTargetingCurrentUser() == true) {
            this.getConnectionCreatorThumbnail(connection.id.stringRepresentation(), callback)
        } else {
            this.getConnectionTargetThumbnail(connection.id.stringRepresentation(), callback)
        }
    }

    /**
     * Forwarded unchanged to notificationManager, which fills the list callback.
     */
    fun listNotifications(parameters: APIParameters, callback: ObjectsListCallback<Notification>) = this.notificationManager.fetchNotifications(parameters, callback)

    /**
     * Being the KoinComponent, the companion supplies the getKoin() calls made throughout the
     * class body; TAG names this client for logging.
     */
    companion object : KoinComponent {
        const val TAG = "ApiClient"
    }
}
