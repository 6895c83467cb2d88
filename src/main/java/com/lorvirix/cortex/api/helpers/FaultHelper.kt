/*
 * Turns thrown exceptions and HTTP responses into Fault objects. The Response overload picks the
 * success body or the parsed error body and hands the resulting JsonObject to the JsonObject
 * overload. That overload binds the JSON to a Fault only when its "object" member is "fault", and
 * then always runs verifyUserSession. As a result, an invalid-session fault is broadcast on the
 * notification bus as a side effect of any extraction. createFault maps exceptions to fault codes
 * and uses isTimeout to split SSL errors.
 */
package com.lorvirix.cortex.api.helpers

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.cortex.invalidUserSession
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.Fault
import okhttp3.ResponseBody
import okio.AsyncTimeout
import retrofit2.Response
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException

class FaultHelper(private val notificationBus: NotificationBus, private val gson: Gson) {

    /**
     * Receives null whenever no fault was extracted, and then nothing is broadcast.
     */
    private fun verifyUserSession(fault: Fault?) {
        Log.d("FaultHelper", "verifyUserSession fault code: ${fault?.code}")
        // check to see if we should try emitting a notification API is not logged in
        if (fault != null && fault.invalidUserSession()) {
            notificationBus.broadcast("kMDNotificationAPIIsNotLoggedIn", fault)
        }
    }

    /**
     * Any parse failure, including a non-JSON error body, is logged and turned into null, so the
     * caller falls back to its default fault.
     */
    fun consumeJsonFromResponseBody(responseBody: ResponseBody): JsonObject? {
        return try {
            gson.fromJson(responseBody.charStream(), JsonObject::class.java)
        } catch (e: Exception) {
            Log.w("FaultHelper", "failed to parse error body", e)
            null
        }
    }

    /**
     * The fault's first field is the exception class name, its path is always "/", and the stack
     * trace is printed before mapping.
     */
    fun createFault(throwable: Throwable): Fault {
        throwable.printStackTrace()

        return when (throwable) {
            is UnknownHostException, is SSLHandshakeException, is ConnectException, is SocketTimeoutException -> {
                Fault(throwable.javaClass.name, "kUnknownHost", throwable.message, "/", null, null)
            }
            is SSLException -> {
                // An SSLException caused by an okio timeout is reported like the network failures
                // above, as "kUnknownHost".
                if (isTimeout(throwable)) {
                    Fault(throwable.javaClass.name, "kUnknownHost", throwable.message, "/", null, null)
                } else {
                    Fault(throwable.javaClass.name, "kLocalFaultCodeUnhandledError", throwable.message, "/", null, null)
                }
            }
            else -> {
                Fault(throwable.javaClass.name, "kLocalFaultCodeUnhandledError", throwable.message, "/", null, null)
            }
        }

    }

    /**
     * A successful response yields a fault only when its body is a JSON object marked as a fault,
     * and null otherwise. A failed response always yields a fault, using "kNoFaultProvided" when
     * none can be read.
     */
    fun <JSON : JsonElement> tryExtractFault(response: Response<JSON>): Fault? {
        return if (response.isSuccessful) {
            response.body()?.let {
                if (it.isJsonObject) {
                    tryExtractFault(it.asJsonObject)
                } else {
                    null
                }
            }
        } else {
            val errorBody = response.errorBody()
            if (errorBody != null) {
                // An error body that is not a fault (or not JSON) still produces a fault.
                tryExtractFault(consumeJsonFromResponseBody(errorBody))
                        ?: Fault("Request Failed No Fault", "kNoFaultProvided", "No fault found in failed request.", "/", null, null)
            } else {
                Fault("Request Failed No Fault", "kNoFaultProvided", "No fault found in failed request.", "/", null, null)
            }
        }

    }

    fun tryExtractFault(jsonObject: JsonObject?): Fault? {
        // For example, {"object":"fault",...} is bound through Gson's Fault adapter, while
        // {"object":"org"} or an object without that member gives null.
        val fault = if (jsonObject != null && jsonObject.get("object") != null && (jsonObject.get("object").asString == "fault")) {
            gson.getAdapter(Fault::class.java).fromJsonTree(jsonObject)
        } else {
            null
        }
        // This runs for null results too, so every extraction passes through the session check.
        verifyUserSession(fault)

        return fault
    }


    ////// Private Stuff

    private fun isTimeout(exception: Throwable): Boolean {
        // The throwable matches directly, or when any stack frame's class name starts with
        // AsyncTimeout's name, which also matches its nested classes.
        if (exception is AsyncTimeout) {
            return true
        } else {
            exception.stackTrace.forEach {
                if (it.className.startsWith(AsyncTimeout::class.java.name)) {
                    return true
                }
            }
        }
        return false
    }


}
