/*
 * Implements the notification delegate by forwarding each of its three operations to a matching
 * command object. Each command is resolved from the Koin container at call time. The delegate
 * holds no state of its own, so whether a call gets a fresh or shared command depends on how each
 * command is registered with Koin.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType
import org.koin.core.KoinComponent
import org.koin.core.get

class NotificationDelegateImpl : NotificationDelegate, KoinComponent {

    override fun fetchNotifications(parameters: APIParameters?, callback: ObjectsListCallback<Notification>) {
        // Koin's get throws if no definition for the requested command is loaded, so each command
        // must be registered before these methods run.
        get<ListNotificationsCommand>().execute(parameters, callback)
    }

    override fun clearNotifications(type: NotificationType, context: String, objectId: ObjectId, callback: FaultCallback) {
        get<ClearNotificationsByTypeCommand>().execute(type, context, objectId, callback)
    }

    override fun clearNotification(notificationId: ObjectId, callback: FaultCallback) {
        get<ClearNotificationsCommand>().execute(notificationId, callback)
    }

}
