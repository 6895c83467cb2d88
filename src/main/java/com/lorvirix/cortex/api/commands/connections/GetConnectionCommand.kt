/*
 * Fetches one connection by id or token, adding optional query parameters and enqueuing the call
 * with a wrapped callback.
 */
package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.Connection

class GetConnectionCommand(private val commandHelper: CommandHelper) {

    fun execute(connectionIdOrToken: String, parameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {
        commandHelper.apply {
            // A query string of limit=10 becomes ?limit=10, and null parameters give an empty
            // suffix.
            val apiParams = if (parameters != null) "?" + parameters.parametersAsQueryString else ""
            api.getConnection(connectionIdOrToken, apiParams).enqueue(wrapCallback(callback))
        }
    }
}
