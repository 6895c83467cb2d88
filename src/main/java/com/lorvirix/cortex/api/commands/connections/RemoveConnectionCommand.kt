package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Removes a connection with the given connection ID.
 *
 * @property commandHelper The CommandHelper instance used to execute the command.
 */
class RemoveConnectionCommand(private val commandHelper: CommandHelper) {

    /**
     * Removes a connection with the given connection ID.
     *
     * @param connectionId The ObjectId object representing the connection ID.
     * @param callback A FaultCallback object to be invoked when the request is complete.
     */
    fun execute(connectionId: ObjectId, callback: FaultCallback) {
        // The ObjectId is sent in its string form, and the call is only enqueued, so the result
        // arrives later through the wrapped callback.
        commandHelper.api.deleteConnection(connectionId.stringRepresentation())
            .enqueue(commandHelper.wrapCallback(callback))
    }
}
