package com.lorvirix.cortex.api

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.cortex.invalidUserSession
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.callbacks.BooleanCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils

import java.io.IOException
import java.net.HttpURLConnection
import java.nio.charset.Charset

import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import org.koin.core.KoinComponent
import org.koin.core.get
import org.koin.core.qualifier.named

/**
 * sends the http requests to the Cortex api and turns error responses into faults
 */
class HttpClient(private val sessionInfo: SessionInfo,
                 private val notificationBus: NotificationBus,
                 private val gson: Gson,
                 private val cortexParser: CortexParser,
                 private val cortexUtils: CortexUtils,
                 private val gsonParser: JsonParser,
                 private val faultHelper: FaultHelper): KoinComponent {

    /**
     * okHttpClient
     */
    private var client: OkHttpClient = get(named("okHttpClient3"))

    /**
     * the api version path segment appended to the base url
     */
    private val apiVersion = "v2"

    /**
     * headers that would be part of the http call
     */
    private val headers: MutableMap<String, String> = mutableMapOf()

    init {
        sessionInfo.headers = headers
    }

    companion object {
        const val HEADER_ACCEPT_LANGUAGE = "Accept-Language"
        val CONTENT_TYPE_JSON = "application/json; charset=utf-8".toMediaTypeOrNull()
    }

    /**
     * build the request that is then sent to the server
     *
     * @param httpMethod the given http Method type
     * @param path the relative path to append to the target (on top of the base url)
     * @param queryParameters the optional query parameters to be appended to the query this can be null, see [APIParameters]
     * @param jsonBody the optional json body, see [JsonElement]
     * @return an okHttp request see [Request]
     * @throws IllegalArgumentException if the http method is unknown, [IllegalArgumentException]
     */
    private fun buildRequest(httpMethod: String, path: String, queryParameters: APIParameters?, jsonBody: JsonElement?): Request {
        // The check is case-sensitive, so "get" or "Post" is rejected even though the body switch
        // below ignores case.
        if (httpMethod !in listOf("GET", "POST", "PUT", "PATCH", "DELETE", "HEAD")) {
            throw IllegalArgumentException("Unknown http method ${httpMethod}")
        }
        // Every call starts from a fresh builder, so path segments and query parameters never leak
        // between requests.
        val editableEndpoint = getEditableEndpoint()
        editableEndpoint.apply {
            // Trailing empty pieces are dropped, so "accounts/status/" adds the segments accounts
            // and status. Each piece is added as one encoded segment.
            path.split(Regex("/")).dropLastWhile { it.isEmpty() }.forEach{
                addPathSegment(it)
            }
        }
        // A key with several values is repeated, e.g. key "a" with ["1", "2"] gives ?a=1&a=2.
        queryParameters?.let{ args ->
            args.getParametersAsMultiMap().forEach {
                it.value.forEach { value ->
                    editableEndpoint.addQueryParameter(it.key, value)
                }
            }
        }
        val url = editableEndpoint.build()

        var builder = Request.Builder().url(url)
        // A body is attached only for POST, PUT, PATCH and DELETE. For GET and HEAD a given body
        // is ignored.
        jsonBody?.let {
            val json = gson.toJson(it)
            val body = json.toRequestBody(CONTENT_TYPE_JSON)
            builder = when {
                httpMethod.equals("POST", ignoreCase = true) -> builder.post(body)
                httpMethod.equals("PUT", ignoreCase = true) -> builder.put(body)
                httpMethod.equals("PATCH", ignoreCase = true) -> builder.patch(body)
                httpMethod.equals("DELETE", ignoreCase = true) -> builder.delete(body)
                else -> builder
            }
        }
        if (jsonBody == null && httpMethod == "DELETE") builder = builder.delete()
        if (jsonBody == null && httpMethod in listOf("POST", "PUT", "PATCH")) builder = builder.method(httpMethod, "".toRequestBody())
        if (httpMethod == "HEAD") builder = builder.head()
        return builder.build()
    }

    /**
     * reads the fault out of a server response, falling back to a [LocalFault] when the body can't be parsed
     * @param response the response from server
     * @return an instance of [Fault], or null when the body is json but not a fault, see [Fault]
     */
    private fun getFaultFromResponse(response: Response): Fault? {
        // gateway timeout
        if (response.networkResponse?.code == HttpURLConnection.HTTP_GATEWAY_TIMEOUT) {
            return LocalFault.createLocalFault("kTimeout", "Server timeout.", null)
        }
        var responseBodyStr: String?
        responseBodyStr = try {
            // Loading the whole body into the buffer and reading a clone leaves the body
            // unconsumed. This overload can then run twice on one response and the caller can
            // still read the body.
            val source = response.body?.source()
            source?.request(Long.MAX_VALUE)
            val buffer = source?.buffer
            buffer?.clone()?.readString(Charset.forName("UTF-8"))
        } catch (e: IOException) {
            // A body that can't be read becomes a kInvalidJSON fault, not an exception.
            return LocalFault.createLocalFault("kInvalidJSON", "Can't parse data into NSError nor MDFault objects.", null)
        }
        // a body that is not a json object still becomes a fault carrying its text
        return try {
            // A body that is not a json object makes asJsonObject throw, which lands in the catch
            // below.
            val json: JsonObject = gsonParser.parse(responseBodyStr).asJsonObject
            getFaultFromResponse(json)
        } catch (e: Exception) {
            // Drops surrounding whitespace and control characters and all double quotes, e.g.
            // "\"Bad gateway\"\n" becomes Bad gateway.
            val cleanMessage = responseBodyStr?.trim { it <= ' ' }?.replace("\"", "")
            LocalFault.cantParseErrorOrFaultWithMessage(cleanMessage, null)
        }
    }

    /**
     * asks the server whether the current session is still logged in
     *
     * @param callback provides the boolean valid, either a logged in session [true] or not [false]; true when the answer can't be read, see [BooleanCallback]
     */
    private fun validateActiveSessionInServer(callback: BooleanCallback) {
        // The status check goes through the async execute, so its response also passes through
        // stillValidSession.
        execute(
            httpMethod = "GET",
            path = cortexUtils.routeFromComponents("accounts", "status"),
            parameters = null,
            body = null,
            callback = object: ObjectFaultCallback<Response> {
                override fun call(response: Response?, fault: Fault?) {
                    val responseObject = response?.let {
                        cortexParser.parseOkHttpResponse(it)
                    }
                    val dataElement = responseObject?.get("data")
                    val loggedInElement = dataElement?.asJsonObject?.get("loggedin")
                    // A missing response, data object or loggedin flag counts as a logged in
                    // session.
                    callback.call(loggedInElement?.asBoolean ?: true)
                }
            })
    }

    /**
     * adds or replaces a header in the shared headers map
     *
     * @param name the header name
     * @param value the header value
     */
    fun addHeader(name: String, value: String) {
        // Writes lock the map itself, the same monitor removeHeader uses.
        synchronized(headers) {
            headers[name] = value
        }
    }

    /**
     * checks whether a header has been registered

     * @param name the header name
     * @return in case the header exists, we return true, otherwise false
     */
    fun containsHeader(name: String): Boolean {
        return headers.containsKey(name)
    }

    /**
     * executes the request and returns the native [Response] object.
     *
     * @param httpMethod the type of http method to be used, can be on of [GET, POST, PUT, PATCH, DELETE, HEAD]
     * @param path the target for the given request
     * @param parameters the query parameters, if any
     * @param body the json body, if any
     * @return [Response] response
     */
    fun execute(httpMethod: String, path: String, parameters: APIParameters?, body: JsonElement? = null): Response = client.newCall(buildRequest(httpMethod, path, parameters, body)).execute()

    /**
     * builds the base url with the org name and the api version as path segments
     * @throws IllegalStateException when no base url has been configured yet

     * @return [Builder] object
     */
    fun getEditableEndpoint(): HttpUrl.Builder {
        val config = sessionInfo.config
        val baseUrl = config?.baseUrl
        // Fails before any url is built, so no request goes out without a configured base url.
        if (baseUrl.isNullOrBlank()) {
            throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")
        }
        // A base url that is not blank but can't be parsed yields null here. The !! at the end
        // then throws NullPointerException.
        val endpoint: HttpUrl? = baseUrl.toHttpUrlOrNull()
        return endpoint?.let { url ->
            HttpUrl.Builder().apply{
                scheme(url.scheme)
                host(url.host)
                username(url.username)
                password(url.password)
                port(url.port)
                config!!.orgName?.let {
                    if (it.isNotBlank()) { addPathSegment(it) }
                }
                addPathSegment(apiVersion)
            }
        }!!
    }

    /**
     * returns a header registered throughout the use of the application session

     * @param key the header name
     * @return [String] value, string value that is returned from the headers key
     */
    fun getHeader(key: String): String? {
        return headers[key]
    }

    /**
     * this functions takes care and helps cleaning up any previous header that we have added throughout the process

     * @param name it helps remove the header from the internal map
     * @return [Boolean] value, whether it is true, the item got removed, otherwise, no item found with such key value
     */
    fun removeHeader(name: String): Boolean {
        synchronized(headers) {
            // True only when a value was stored under the name.
            return headers.remove(name) != null
        }
    }

    /**
     * checks if a session is still valid from the status code and the fault of a response:
     * logged in/out, fingerprint valid/not, access denied.
     * Broadcasts server errors and logged out sessions before calling back.
     *
     * @param statusCode the http status code of the response
     * @param fault the fault read from the response, if any
     * @param callback provides the boolean valid, either a valid session [true] or an invalid one [false], see [ObjectFaultCallback]
     */
    fun stillValidSession(statusCode: Int, fault: Fault?, callback: ObjectFaultCallback<Boolean>) {
        // Every outcome goes through this wrapper. A present fault is broadcast as a server error,
        // and an invalid result is also broadcast as not logged in before the caller hears back.
        val wrappedCallback =  object: ObjectFaultCallback<Boolean> {
            override fun call(valid: Boolean, fault: Fault?) {
                if (fault != null) {
                    notificationBus.broadcast("kMDNotificationAPIServerErrorDidOccur", fault)
                }

                if (!valid) {
                    fault?.let { notificationBus.broadcast("kMDNotificationAPIIsNotLoggedIn", it) }
                            ?: notificationBus.broadcast("kMDNotificationAPIIsNotLoggedIn")
                }
                callback.call(valid, fault)
            }
        }
        var result = true
        val errorCode = fault?.code
        when (statusCode) {
            // Only a 403 is judged by its fault code. Every other status, including 0, uses the
            // rule in the else branch.
            HttpURLConnection.HTTP_FORBIDDEN -> {
                result = when {
                    // A 403 with kInvalidCredentials keeps the session valid.
                    errorCode == "kInvalidCredentials" -> true
                    errorCode == "kAccessDenied" -> {
                        // Without a current user, access denied keeps the session valid and the
                        // server is not asked.
                        if (sessionInfo.currentUser != null) {
                            // with a logged in user, the server decides whether the session is still active
                            validateActiveSessionInServer(object: BooleanCallback {
                                override fun call(validSession: Boolean) {
                                    wrappedCallback.call(validSession, fault)
                                }
                            })
                            // The server answer calls wrappedCallback itself, so this return keeps
                            // it from running a second time below.
                            return
                        } else {
                            true
                        }
                    }
                    fault != null -> {
                        // Called for its side effect only. Its return value is ignored and the
                        // session is invalid either way.
                        fault.invalidUserSession()
                        false
                    }
                    else -> {
                        false
                    }
                }
            }
            else -> result = ! (fault != null && fault.invalidUserSession() || ((fault != null && fault.code == "kInvalidFingerprint")))
        }
        wrappedCallback.call(result, fault)
    }

    /**
     * Build the request and enqueue it, asynchronous version of [execute]
     *
     * @param httpMethod the given http Method type, cannot be an empty string
     * @param path the relative path to append to the target (on top of the base url), cannot be an empty string
     * @param parameters the optional query parameters to be appended to the query this can be null, see [APIParameters]
     * @param body the optional json body, see [JsonElement]
     * @param callback receives the response and its fault, if any, see [ObjectFaultCallback]
     */
    fun execute(httpMethod: String, path: String, parameters: APIParameters?, body: JsonElement?, callback: ObjectFaultCallback<Response>): Unit {
        // OkHttp runs these callbacks on its own background threads, not the caller's thread.
        return client.newCall(buildRequest(httpMethod, path, parameters, body)).enqueue(object: Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A network failure gives a null response with a fault built from the exception.
                // stillValidSession is not consulted.
                callback.call(null, faultHelper.createFault(e))
            }

            override fun onResponse(call: Call, response: Response) {
                val fault = getFaultFromResponse(response)
                stillValidSession(
                    fault = fault,
                    statusCode = response.networkResponse?.code ?: 0,
                    callback = object: ObjectFaultCallback<Boolean> {
                        override fun call(valid: Boolean, fault: Fault?) {
                            if (!valid) {
                                // Cleanup happens before the caller's callback, so the caller
                                // already sees the logged out state.
                                sessionInfo.cleanUpLoggedOutUserAndNotify()
                            }

                            // The fault is read again from the buffered body rather than taken
                            // from the callback argument.
                            callback.call(response, getFaultFromResponse(response))
                        }
                    }
                )
            }
        })
    }

    /**
     * obtains the fault from a jsonObject whose "object" property is "fault"
     *
     * @param response the json element property based, see [JsonObject]
     * @return [Fault] object, or null when the json is not a fault
     */
    private fun getFaultFromResponse(response: JsonObject?): Fault? {
        return response?.let {
            val objectElement = it["object"]
            // A non-string "object" value throws here. The Response overload catches it and turns
            // it into a LocalFault.
            if (objectElement != null && objectElement.asString == "fault") {
                // This returns from the function directly, skipping the null after the if.
                return gson.getAdapter(Fault::class.java).fromJsonTree(response)
            }
            null
        }
    }
}
