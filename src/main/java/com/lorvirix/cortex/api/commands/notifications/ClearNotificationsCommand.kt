/*
 * Clears a single notification by sending its id's string form to the API asynchronously and
 * reporting the outcome through the wrapped FaultCallback.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId

class ClearNotificationsCommand(private val commandHelper: CommandHelper) {

    fun execute(notificationId: ObjectId,
                callback: FaultCallback) {

        commandHelper.api.clearNotification(notificationId.stringRepresentation()).enqueue(commandHelper.wrapCallback(callback))
    }
}
