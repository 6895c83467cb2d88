package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

/**
 * Rejects a connection with the specified connection token.
 *
 * @property commandHelper An instance of the CommandHelper class that provides the necessary methods
 *                         for executing the request and handling the response.
 */
class RejectConnectionCommand(private val commandHelper: CommandHelper) {

    /**
     * Rejects a connection with the specified connection token.
     *
     * @param token The connection token to reject.
     * @param callback The callback function to handle the response.
     */
    fun execute(
        token: String,
        callback: FaultCallback,
    ) {
        // The request is only enqueued, so execute returns before the server answers, and the
        // outcome reaches the caller solely through the wrapped callback.
        commandHelper.api.rejectConnection(token)
            .enqueue(commandHelper.wrapCallback(callback))
    }
}
