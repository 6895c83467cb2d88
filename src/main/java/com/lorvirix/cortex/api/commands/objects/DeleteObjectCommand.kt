/*
 * Deletes one object from a plural context through an asynchronous API call, reporting the outcome
 * to the wrapped FaultCallback.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

class DeleteObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(pluralContext: String,
                objectId: ObjectId,
                reason: APIParameters?,
                callback: FaultCallback) {

        // The reason is read from the "reason" key of the parameters' JSON. When there are no
        // parameters or no JSON, an empty string is sent instead.
        commandHelper.api.deleteObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext),
                objectId.stringRepresentation(), (reason?.parametersAsJson?.let { it.get("reason").asString }) ?: "").enqueue(commandHelper.wrapCallback(callback))
    }
}
