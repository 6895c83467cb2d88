/*
 * Fetches notifications, optionally filtered by parameters, through an asynchronous API call whose
 * list result reaches the wrapped callback.
 */
package com.lorvirix.cortex.api.commands.notifications

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.notifications.Notification

class ListNotificationsCommand(private val commandHelper: CommandHelper) {

    fun execute(parameters: APIParameters?,
                callback: ObjectsListCallback<Notification>) {

        // Missing parameters give an empty string here, whereas the clear-by-type command passes
        // null.
        val queryString = if (parameters == null) "" else "?" + parameters.parametersAsQueryString
        commandHelper.api.getNotifications(queryString).enqueue(commandHelper.wrapCallback(callback))
    }
}
