package com.lorvirix.cortex.api.commands.delegates

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType

/**
 * fetchNotifications accepts null parameters.
 */
interface NotificationDelegate {

    /**
     * This clears one notification by ID, while clearNotifications clears every notification of
     * one type on a single object.
     */
    fun clearNotification(notificationId: ObjectId, callback: FaultCallback)

    /**
     * Clears notifications of the specified type for the given Cortex object.
     * @param type NotificationType of notification to clear
     * @param context Context API name for the object
     * @param objectId ID of the object to clear notifications for
     * @param callback A FaultCallback object to be invoked when the request is complete
     */
    fun clearNotifications(
        type: NotificationType,
        context: String,
        objectId: ObjectId,
        callback: FaultCallback
    )

    /**
     * Fetches a list of notifications for provided parameters.
     * @param parameters optional parameters to pass to the API.
     * @param callback An ObjectsListCallback object to be invoked with the fetched notifications
     */
    fun fetchNotifications(
        parameters: APIParameters?,
        callback: ObjectsListCallback<Notification>
    )
}
