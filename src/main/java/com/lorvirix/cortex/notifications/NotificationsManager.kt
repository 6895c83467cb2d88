/*
 * Keeps an in-memory set of the current user's notifications, loaded from the server through
 * NotificationDelegate and queried by id, type, context and metadata. fetchNotifications replaces
 * the whole set with a successful result, and addNotification and removeNotification adjust it one
 * entry at a time. A coroutine started at construction listens on the NotificationBus and empties
 * the set when the logout event arrives. Readers get either matching copies or a read-only view of
 * the set.
 */
package com.lorvirix.cortex.notifications

import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.primitives.ObjectId
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class NotificationsManager(private val sessionInfo: SessionInfo, private val notificationBus : NotificationBus, private val notificationDelegate : NotificationDelegate, private val senderId : String) {
    /**
     * A dedicated scope on the IO dispatcher runs the bus listener for the life of this manager.
     */
    private val notificationScope: CoroutineScope = CoroutineScope(
        Dispatchers.IO + Job()
    )
    private val unnattendedNotifications : MutableSet<Notification> = mutableSetOf()

    init {
        notificationScope.launch {
            notificationBus.listen { event ->
                val action = event.code

                // A logout empties the cache so that the next user does not see the previous
                // user's notifications.
                if (action == "kMDNotificationUserDidLogout") {
                    //delete all
                    unnattendedNotifications.clear()
                }
            }
        }
    }

    fun fetchNotifications(parameters : APIParameters? = null, resultCallback: ObjectsListCallback<Notification>? = null) {
        // With no logged-in user id nothing is requested, and resultCallback is never invoked.
        sessionInfo.currentUser?.id?.let {
            notificationDelegate.fetchNotifications(parameters, object : ObjectsListCallback<Notification> {

                override fun call(
                    objects: MutableList<Notification>?,
                    value: Boolean,
                    fault: Fault?
                ) {

                    if (fault != null) {
                        Log.w(TAG, "Could not load notifications. Code : ${fault.code} . Description: ${fault.description}")
                    } else {
                        objects?.let {
                            // A successful load replaces the whole set instead of adding to it, so
                            // notifications missing from the server response are dropped.
                            setNotifications(objects)
                        }
                    }

                    // The caller's callback runs on every response, successful or failed, after
                    // the cache has been updated.
                    resultCallback?.call(objects, value, fault)
                }
            })
        }
    }

    fun notificationWithId(notificationId : ObjectId) : Notification? {

        unnattendedNotifications.forEach { notification ->

            if (notification.id == notificationId) {
                return notification
            }
        }

        return null
    }

    /**
     * Returns a new set of notifications that match every given filter: the context must always
     * match, contextId is checked only when non-null, NotificationType.NotSpecified matches any
     * type, and each metadata entry must equal the notification's meta value under the same key.
     */
    fun notificationsWithType(type: NotificationType, context: NotificationContext, contextId: ObjectId?, optionalMetadataFilters: JsonObject?) : Set<Notification> {

        val result = mutableSetOf<Notification>()

        unnattendedNotifications.forEach { notification ->
            var matchesFilters = notification.contextEnumerated == context
            if (contextId != null ) {
                matchesFilters = matchesFilters and (notification.context.id == contextId)
            }
            if (type != NotificationType.NotSpecified) {
                matchesFilters = matchesFilters and (notification.typeEnumerated == type)
            }

            if (optionalMetadataFilters!=null) {
                //check if all filters are in the content.
                for (filter in optionalMetadataFilters.entrySet()) {
                    val filterName = filter.key
                    val filterValue = filter.value
                    // For example, filters {"kind":"x"} match meta {"kind":"x","n":1} but not meta
                    // {"n":1}, because a missing key compares unequal.
                    val isValid = filterValue == notification.meta[filterName]
                    matchesFilters = matchesFilters && isValid
                }
            }

            if (matchesFilters) {
                result.add(notification)
            }

        }
        return result
    }

    fun setNotifications(notifications : List<Notification>) {
        this.unnattendedNotifications.clear()
        this.unnattendedNotifications.addAll(notifications)
    }

    fun addNotification(notification: Notification) {
        unnattendedNotifications.add(notification)
    }

    fun removeNotification(notification: Notification) {
        unnattendedNotifications.remove(notification)
    }

    fun currentNotifications() : Set<Notification>? {
        // A read-only view over the live set, so later fetches, additions and removals show
        // through it.
        return Collections.unmodifiableSet(unnattendedNotifications)
    }

    companion object {
        const val TAG = "NotificationsManager"
    }
}
