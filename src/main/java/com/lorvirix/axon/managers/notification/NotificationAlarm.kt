/*
 * Broadcast receiver that turns a scheduled alarm for a task into a posted notification, but only
 * while the app is in the background. It reads the task id and compound flag from the intent,
 * looks up the stored TaskNotification through UserNotificationManager and, if one exists, makes
 * sure the channel exists and posts the notification built by TaskNotification. Its helpers are
 * injected lazily through Koin on first use.
 */
package com.lorvirix.axon.managers.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

class NotificationAlarm : BroadcastReceiver(), KoinComponent {

    private val axonUtils2: AxonUtils2 by inject()
    private val userNotificationManager: UserNotificationManager by inject()
    private val localizationUtils: LocalizationUtils by inject()

    companion object {
        const val NOTIFICATION_TASK_CHANNEL_NAME: String = "Pending Task Notifications"
        const val NOTIFICATION_TASK_CHANNEL_DESCRIPTION: String = "Used to display pending tasks on ready state."
    }

    override fun onReceive(context: Context, intent: Intent) {
        // While the app is in the foreground the alarm is dropped, and nothing is posted later.
        if (!axonUtils2.isAppInForeground(context)) {
            val taskId = intent.extras?.getString(UserNotificationManager.keyTaskId)
            if (taskId != null) {
                // A missing flag means a single task, which uses the stored message instead of the
                // shared compound text.
                val isCompound = intent.extras?.getBoolean(UserNotificationManager.keyIsCompound) ?: false
                // No stored entry for this id means no notification.
                val taskNotification = userNotificationManager.getStoredTaskNotificationUsingTaskId(context, taskId)
                taskNotification?.let {
                    displayNotification(context, it, isCompound)
                }
            }
        }
    }

    private fun displayNotification(context: Context, taskNotification: TaskNotification, isCompound: Boolean) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val channel = NotificationChannel(UserNotificationManager.NOTIFICATION_TASK_CHANNEL, NOTIFICATION_TASK_CHANNEL_NAME, importance)
            channel.description = NOTIFICATION_TASK_CHANNEL_DESCRIPTION
            // Creating a channel that already exists with this id does not make a duplicate, so
            // this can run on every alarm.
            notificationManager.createNotificationChannel(channel)
        }
        val notification = taskNotification.getAsAndroidNotification(context, isCompound, localizationUtils)
        // The id is derived from the task id, so a later alarm for the same task replaces its
        // earlier notification.
        notificationManager.notify(taskNotification.taskIdNumber, notification)
    }
}
