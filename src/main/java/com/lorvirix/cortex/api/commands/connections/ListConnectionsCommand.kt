/*
 * Lists connections in two ways. The general listing delivers Connection objects through a wrapped
 * callback. The listing scoped to one object handles its raw JSON reply inline. In the scoped
 * path, a fault found in the response takes precedence over the body, and transport failures go to
 * the helper's exception handling.
 */
package com.lorvirix.cortex.api.commands.connections

import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.primitives.ObjectId
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ListConnectionsCommand(private val commandHelper: CommandHelper) {

    fun execute(parameters: APIParameters?, callback: ObjectsListCallback<Connection>) {
        commandHelper.apply {
            val apiParams = if (parameters != null) "?" + parameters.parametersAsQueryString else ""
            api.listConnections(apiParams).enqueue(wrapCallback(callback))
        }
    }

    /**
     * Unlike the overload above, the result is the whole response turned into a LorvirixResponse,
     * not a list of Connection objects.
     */
    fun execute(pluralContext: String, objectId: ObjectId, parameters: APIParameters?, callback: ObjectFaultCallback<LorvirixResponse>) {
        commandHelper.apply {
            // The plural context is converted to the API path form before it is sent, together
            // with the object id's string and an optional query prefixed with a question mark.
            api.listConnections(cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), objectId.stringRepresentation(),
                    if (parameters != null) "?" + parameters.parametersAsQueryString else "")
                    .enqueue(object : Callback<JsonObject> {
                        override fun onFailure(call: Call<JsonObject>, t: Throwable) {
                            Log.e("#NET#", ">>> onFailure " + this.javaClass.toString(), t)
                            // Network or conversion errors never reach onResponse, so the
                            // throwable and the caller's callback are handed to handleException,
                            // which decides what is reported.
                            handleException(t, callback)
                        }

                        override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) {
                            Log.w("#NET#", ">>> onResponse " + this.javaClass.toString())
                            // A reply that arrives can still carry an error, so the fault check
                            // comes first and a found fault means the body is never transformed.
                            val fault = faultHelper.tryExtractFault(response)
                            if (fault != null) {
                                callback.call(null, fault)
                            } else {
                                callback.call(transformToLorvirixResponse(response), null)
                            }
                        }
                    })
        }
    }
}
