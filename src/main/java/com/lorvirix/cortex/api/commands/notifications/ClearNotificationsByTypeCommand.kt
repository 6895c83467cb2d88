/*
 * Clears the notifications tied to one object in a given context, optionally filtered by
 * notification type. It enqueues an asynchronous API call whose result reaches the caller's
 * FaultCallback through the helper's wrapper. The context is converted to an API-compatible path
 * first.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType

class ClearNotificationsByTypeCommand(private val commandHelper: CommandHelper) {

    fun execute(type: NotificationType,
                context: String,
                objectId: ObjectId,
                callback: FaultCallback) {

        // NotSpecified means no type filter, so parameters stay null and the query string below
        // becomes null, not an empty string.
        val parameters = if (type != NotificationType.NotSpecified) {
            APIParameterFactory.parametersWithNotificationType(Notification.typeIdWithType(type))
        } else {
            null
        }
        val contextLorvirix = commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)
        val queryString = parameters?.let { "?" + it.parametersAsQueryString }

        commandHelper.api.clearNotifications(contextLorvirix, objectId.stringRepresentation(), queryString).enqueue(commandHelper.wrapCallback(callback))
    }
}
