/*
 * Accepts a connection by its token, passing a fresh empty Gson JsonObject with it and enqueuing
 * the call so the wrapped callback reports the outcome.
 */
package com.lorvirix.cortex.api.commands.connections

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class AcceptConnectionCommand(private val commandHelper: CommandHelper) {

    fun execute(token: String, callback: FaultCallback) {
        commandHelper.apply {
            api.acceptConnection(token, JsonObject()).enqueue(wrapCallback(callback))
        }
    }
}
