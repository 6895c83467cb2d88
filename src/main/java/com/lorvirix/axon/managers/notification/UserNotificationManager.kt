/*
 * Turns task assignments with notifications switched on into repeating AlarmManager alarms, and
 * stores each notification as a JSON file named by its task id in a notifs directory.
 * scheduleNotifications drives the flow: it cancels alarms rebuilt from the stored files and
 * deletes those files, resets the compound-time state, builds notifications from the assignments,
 * finds the times shared by more than one, then persists and schedules each one. The two lists of
 * times are state shared across scheduleNotification calls, so that method depends on
 * scheduleNotifications filling compoundNotificationDates first.
 */
package com.lorvirix.axon.managers.notification

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.annotation.VisibleForTesting
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.utils.AxonUtils2
import java.io.File
import java.io.FileNotFoundException
import java.io.FileReader
import java.io.FileWriter
import java.util.Calendar
import java.util.Date

class UserNotificationManager(private val context: Context) {

    companion object {
        const val NOTIFICATIONS_PATH = "notifs"
        const val NOTIFICATION_TASK_CHANNEL = "CHANNEL_PENDING_TASKS_READY"
        /**
         * Keys used both as JSON property names in the stored files and as extras on the alarm
         * intents.
         */
        var keyTaskId = "taskId"
        var keyMessage = "message"
        var keySkipDays = "skip"
        var keySchedule = "schedule"
        var keyIsCompound = "compound"
    }

    /**
     * Times of day that appear in two or more active notifications; these are rebuilt by each
     * scheduleNotifications pass.
     */
    @VisibleForTesting
    var compoundNotificationDates: MutableList<String> = mutableListOf()
    /**
     * Compound times that already got an alarm in the current pass, so that later tasks sharing
     * the same time add no second alarm.
     */
    private var outAlreadyAddedCompoundDates: MutableList<String> = mutableListOf()

    /**
     * Finds alarms through the stored files rather than the live alarms, so an alarm whose file is
     * missing is not cancelled here.
     */
    fun cancelCurrentScheduledLocalNotifications(context: Context) {
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val taskNotifications = loadPersistedTaskNotifications(context)
        taskNotifications.forEach { taskNotification ->
            taskNotification.scheduleTimeOfDays?.forEach { dayTime ->
                alarmManager.cancel(getAlarmIntent(context, taskNotification.taskId, dayTime, false))
            }
            deleteTaskNotification(context, taskNotification)
        }
    }

    @VisibleForTesting
    fun deleteTaskNotification(context: Context, taskNotification: TaskNotification): Boolean {
        val file = File("${getTaskNotificationsPath(context)}/${taskNotification.taskId}")
        // A missing file counts as a successful delete.
        return if (file.exists()) {
            file.delete()
        } else {
            true
        }
    }

    @VisibleForTesting
    fun getActiveNotifications(flowRulesByTask: Map<String, TaskAssignment>): List<TaskNotification> {
        val notifications = mutableListOf<TaskNotification>()
        flowRulesByTask.forEach { entry ->
            val taskId = entry.key
            val assignment = entry.value
            if (assignment.notificationsActive) {
                val message = assignment.notificationMessage
                val skip = assignment.notificationScheduleSkipDays?.toInt() ?: 0
                val schedule = assignment.notificationScheduleTimesOfDay
                val notification = TaskNotification(taskId, message, skip, schedule)
                notifications.add(notification)
            }
        }
        return notifications
    }

    @VisibleForTesting
    fun getAlarmIntent(context: Context, taskId: String, dayTime: String, isCompound: Boolean): PendingIntent {
        val intent = Intent(context, NotificationAlarm::class.java)
        intent.putExtra(keyIsCompound, isCompound)
        intent.putExtra(keyTaskId, taskId)
        // Android matches PendingIntents by request code, component and action but ignores extras,
        // so the time of day as action gives each task and time its own alarm.
        intent.action = dayTime

        // FLAG_UPDATE_CURRENT makes a matching existing PendingIntent take this intent's extras.
        return PendingIntent.getBroadcast(context, TaskNotification.getTransformedTaskIdToOnlyNumbers(taskId), intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
    }

    @VisibleForTesting
    fun getStoredTaskNotificationUsingTaskId(context: Context, taskId: String?): TaskNotification? {
        val notifications = loadPersistedTaskNotifications(context)
        notifications.forEach { taskNotification ->
            if (taskNotification.taskId == taskId) {
                return taskNotification
            }
        }
        return null
    }

    @VisibleForTesting
    fun getTaskNotificationFromFile(filePath: String?): TaskNotification? {
        // Only a missing file yields null; message and schedule are optional and default to empty,
        // while taskId and skip are read without a fallback.
        val jsonObject = try {
            val jsonReader = FileReader(filePath)
            JsonParser.parseReader(jsonReader).asJsonObject
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            return null
        }
        val taskId = jsonObject[keyTaskId].asString
        val message = jsonObject[keyMessage]?.asString ?: ""
        val skip = jsonObject[keySkipDays].asInt
        val scheduleJsonArray = jsonObject[keySchedule]?.asJsonArray ?: JsonArray()
        val schedule: MutableList<String> = mutableListOf()
        scheduleJsonArray.forEach {
            schedule.add(it.asString)
        }
        return if (taskId != null) TaskNotification(taskId, message, skip, schedule) else null
    }

    @VisibleForTesting
    fun getTaskNotificationsPath(context: Context): String {
        // mkdir creates only the last directory level.
        val dirPath = "${AxonSessionInfo.getGeneralOutputDirectory(context)}/$NOTIFICATIONS_PATH"
        val dir = File(dirPath)
        if (!dir.exists()) {
            dir.mkdir()
        }
        return dirPath
    }

    @VisibleForTesting
    fun loadPersistedTaskNotifications(context: Context) : List<TaskNotification> {
        val notifications: MutableList<TaskNotification> = mutableListOf()
        val dirPath = getTaskNotificationsPath(context)
        val dir = File(dirPath)
        // listFiles returns null when the directory can't be listed, which gives an empty result;
        // subdirectories and files that fail to load are skipped.
        val files = dir.listFiles()
        files?.forEach {
            if (!it.isDirectory) {
                val taskNotification = getTaskNotificationFromFile(it.path)
                taskNotification?.let {
                    notifications.add(taskNotification)
                }
            }
        }
        return notifications
    }

    @VisibleForTesting
    fun persistTaskNotification(taskNotification: TaskNotification): Boolean {
        val jsonObject = JsonObject()
        jsonObject.addProperty(keyTaskId, taskNotification.taskId)
        // The message is left out when null, and the reader then restores it as "".
        taskNotification.message?.let {
            jsonObject.addProperty(keyMessage, it)
        }
        jsonObject.addProperty(keySkipDays, taskNotification.skipDays)
        val scheduleJsonArray = JsonArray()
        taskNotification.scheduleTimeOfDays?.forEach {
            scheduleJsonArray.add(it)
        }
        jsonObject.add(keySchedule, scheduleJsonArray)

        return try {
            val notificationJson = jsonObject.toString()
            // The file name is the task id, so persisting the same task again overwrites its
            // earlier file.
            val writer = FileWriter("${getTaskNotificationsPath(context)}/${taskNotification.taskId}")
            writer.write(notificationJson)
            writer.flush()
            true
        } catch (ex: Exception) {
            ex.printStackTrace()
            false
        }
    }

    @VisibleForTesting
    fun scheduleNotification(context: Context, taskNotification: TaskNotification) {
        // Persisting comes first so that a later cancel pass can find this task's alarms.
        persistTaskNotification(taskNotification)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val calendarResult = Calendar.getInstance()
        val calendarNow = Calendar.getInstance()
        calendarNow.time = Date()
        taskNotification.scheduleTimeOfDays?.forEach {
            // A time shared by several tasks gets a single compound alarm
            val isCompound = compoundNotificationDates.contains(it)
            // A non-compound time is always scheduled, and a compound time only for the first task
            // that reaches it in this pass.
            if (!isCompound || !outAlreadyAddedCompoundDates.contains(it)) {
                val alarmIntent = getAlarmIntent(context, taskNotification.taskId, it, isCompound)
                try {
                    // Expects "HH:mm". With "07:30" at 09:00 and skipDays 1, today's 07:30 is
                    // past, so the first alarm falls two days later at 07:30.
                    val dayTime = it.split(":").toTypedArray()
                    val hour = dayTime[0].toInt()
                    val minutes = dayTime[1].toInt()
                    calendarResult.time = Date()
                    calendarResult[Calendar.HOUR_OF_DAY] = hour
                    calendarResult[Calendar.MINUTE] = minutes
                    calendarResult[Calendar.SECOND] = 0
                    if (calendarResult.before(calendarNow)) {
                        calendarResult.add(Calendar.DAY_OF_MONTH, taskNotification.skipDays+1)
                    }
                } catch (e: Exception) {
                    // A malformed time ends the whole method, so this task's later times stay
                    // unscheduled while its earlier alarms remain set.
                    AxonUtils2().assertDebugMode("date is incorrect")
                    return
                }
                // Repeats every skipDays+1 days; skipDays 0 gives a daily alarm.
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendarResult.timeInMillis, AlarmManager.INTERVAL_DAY*(taskNotification.skipDays+1), alarmIntent)
                if (isCompound) {
                    outAlreadyAddedCompoundDates.add(it)
                }
            }
        }
    }

    fun scheduleNotifications(flowRulesByTask: Map<String, TaskAssignment>) {
        // Cancelling reads the files from the previous pass, so it must run before any new
        // notification is persisted.
        cancelCurrentScheduledLocalNotifications(context)
        outAlreadyAddedCompoundDates.clear()
        compoundNotificationDates.clear()
        val taskNotifications = getActiveNotifications(flowRulesByTask)
        // Compound times must be known before any scheduleNotification call, because each call
        // checks them.
        compoundNotificationDates.addAll(getCompoundNotificationDates(taskNotifications))
        taskNotifications.forEach {
            scheduleNotification(context, it)
        }
    }

    @VisibleForTesting
    fun getCompoundNotificationDates(notifications: List<TaskNotification>): List<String> {
        val dates = mutableListOf<String>()
        val times = hashMapOf<String, Int>()
        notifications.forEach { taskNotification ->
            taskNotification.scheduleTimeOfDays?.forEach {
                val currentValue = if (times.containsKey(it)) times[it]!! + 1 else 1
                times[it] = currentValue
            }
        }
        times.forEach {
            if (it.value > 1) {
                dates.add(it.key)
            }
        }
        return dates
    }
}
