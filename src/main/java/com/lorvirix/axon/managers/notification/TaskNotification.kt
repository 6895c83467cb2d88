/*
 * Holds what a task notification shows and builds it as an Android notification whose tap opens
 * the app's launcher activity with the task id attached. A numeric id is derived from the string
 * task id. NotificationAlarm uses it as the notification id, and it also serves as the
 * PendingIntent request code, so both stay tied to the same task.
 */
package com.lorvirix.axon.managers.notification

import android.app.Notification
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.lorvirix.axon.R
import com.lorvirix.axon.utils.LocalizationUtils

class TaskNotification(
        val taskId: String,
        val message: String?,
        val skipDays: Int,
        val scheduleTimeOfDays: List<String>?
) {

    /**
     * Worked out again on every read, not stored.
     */
    val taskIdNumber: Int
        get() = getTransformedTaskIdToOnlyNumbers(taskId)

    companion object {

        // Folds the character codes of the id into a single int
        private fun parseTaskIdToInt(taskId: String): Int {
            // Each character's code is added after multiplying the running value by ten: for "ab",
            // 0 becomes 97, then 970 + 98 = 1068.
            var h = 0
            for (i in taskId.indices) {
                // Int arithmetic wraps on overflow, so ids of about ten or more characters can
                // give a negative number.
                h = h * 10 + taskId[i].toInt()
            }
            return h
        }

        fun getTransformedTaskIdToOnlyNumbers(taskId: String): Int = parseTaskIdToInt(taskId)
    }


    private fun getAppLauncherIntent(context: Context, taskId: String): Intent? {
        val intent = Intent(context, getLauncherActivity(context))
        // The intent is started from a notification, not from an activity, so it needs a new task.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.action = Intent.ACTION_MAIN
        intent.addCategory(Intent.CATEGORY_LAUNCHER)
        // Lets the opened activity know which task the tap came from.
        intent.putExtra(UserNotificationManager.keyTaskId, taskId)
        return intent
    }

    private fun getLauncherActivity(context: Context): Class<*>? {
        val packageName = context.packageName
        // Null when the package has no launcher activity, and then no class is returned.
        val intent: Intent? = context.packageManager.getLaunchIntentForPackage(packageName)
        return try {
            intent?.component?.className?.let { Class.forName(it) }
        } catch (e: ClassNotFoundException) {
            e.printStackTrace()
            null
        }
    }

    fun getAsAndroidNotification(context: Context, isCompound: Boolean, localizationUtils: LocalizationUtils): Notification {
        val title = if (isCompound) localizationUtils.getLocalizedString(context,R.string.md_tasks_available) else
            localizationUtils.getLocalizedString(context, R.string.md_task_available)
        // A single task shows its stored message, which may be null; compound alarms show a fixed
        // localized text.
        val messageText = if (isCompound) localizationUtils.getLocalizedString(context,R.string.md_task_compound_message) else message
        val appLauncherIntent = getAppLauncherIntent(context, taskId)
        val notificationBuilder = NotificationCompat.Builder(context, UserNotificationManager.NOTIFICATION_TASK_CHANNEL)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(messageText)
                .setAutoCancel(true)
                .setStyle(NotificationCompat.BigTextStyle()
                        .bigText(messageText))
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        appLauncherIntent?.let {
            // FLAG_UPDATE_CURRENT with the same request code replaces the extras of an existing
            // pending intent for this task, and FLAG_IMMUTABLE is required when targeting API 31
            // and later.
            val pendingIntent = PendingIntent.getActivity(context, taskIdNumber, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            notificationBuilder.setContentIntent(pendingIntent)
        }
        return notificationBuilder.build()
    }
}
