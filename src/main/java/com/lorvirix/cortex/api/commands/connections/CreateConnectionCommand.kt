/*
 * Creates a connection on one object by converting the context to the API's path form, the id to
 * its string form and the targets to their API format, then enqueuing the call.
 */
package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

class CreateConnectionCommand(private val commandHelper: CommandHelper) {

    fun execute(context: String, objectId: ObjectId, targets: Targets, callback: FaultCallback) {
        commandHelper.apply {
            api.createConnection(cortexUtils.transformToLorvirixApiCompatiblePath(context), objectId.stringRepresentation(), targets.apiFormat()).enqueue(wrapCallback(callback))
        }
    }
}
