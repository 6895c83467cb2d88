/*
 * Shared base for the task list's RecyclerView rows. Each subclass fills its views in bind and
 * uses the helpers here to turn a Task's time data into display text. Completed rows get their
 * last response time, formatted with a pattern chosen from the completion day and the schedule
 * type. Time-restricted rows get a countdown, computed from the current clock against the window
 * start or end and mapped to a localized string resource.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.content.Context
import android.text.format.DateUtils
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskDateTransformerImpl
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.timewindow.TaskItemType
import com.lorvirix.axon.flask.timewindow.TaskItemType.AVAILABLE
import com.lorvirix.axon.flask.timewindow.TaskItemType.COMPLETED
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarDay
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarWeek
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeDay
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeHour
import com.lorvirix.axon.model.group.TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeOneTime
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.utils.LocalizationUtils
import java.util.Calendar
import kotlin.LazyThreadSafetyMode
import org.koin.core.KoinComponent

abstract class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), KoinComponent {

    val context: Context = itemView.context
    private val taskTransformer = TaskDateTransformerImpl()

    /**
     * Resolved from Koin only on first read and without locking, so that first read should not
     * race across threads.
     */
    val localizationUtils: LocalizationUtils by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<LocalizationUtils>() }

    abstract fun bind(taskItem: TaskItem)

    private fun getTaskTimeDifference(type: TaskItemType, task: Task): Pair<Int, Int> {
        // AVAILABLE_TIME_RESTRICTED items count down to the window end; every other type counts to
        // the window start.
        val timeWindow = if (type == TaskItemType.AVAILABLE_TIME_RESTRICTED) task.timeWindowEnd else task.timeWindowStart
        val windowTime = taskTransformer.convertTaskTimeToCalendarFormat(timeWindow)

        val currentTime = Calendar.getInstance()
        // Only hour and minute of day are compared, not the date. A minute borrow keeps minutes in
        // 0..59: a window of 14:10 at 12:45 gives 2h -35m, borrowed to 1h 25m. A window already
        // passed gives a negative hour, as with 12:10 at 12:45, which becomes -1h 25m.
        var hourDiff = windowTime.get(Calendar.HOUR_OF_DAY) - currentTime.get(Calendar.HOUR_OF_DAY)
        var minuteDiff = windowTime.get(Calendar.MINUTE) - currentTime.get(Calendar.MINUTE)
        if (minuteDiff < 0){
            hourDiff -= 1
            minuteDiff += 60
        }
        return Pair(hourDiff, minuteDiff)
    }


    /**
     * Anything finished today shows only the time. Otherwise a null or unmatched schedule type
     * keeps the full date pattern, one-time, hourly and day-based schedules show only the time,
     * and calendar-week schedules show the weekday and time.
     */
    private fun getDateFormatForCompletedTask(time: Long, scheduleType: TaskAssignment.TaskScheduleType?): String {
        val isTaskFinishedToday = DateUtils.isToday(time)
        var dateFormat = MONTHLY_AND_MORE_FORMAT

        if (isTaskFinishedToday.not()) {
            if (scheduleType == null) {
                return dateFormat
            }
            val period = scheduleType

            when (period) {
                TaskFlowScheduleTypeOneTime, TaskFlowScheduleTypeHour, TaskFlowScheduleTypeDay, TaskFlowScheduleTypeCalendarDay -> dateFormat = DAILY_TIME_FORMAT

                TaskFlowScheduleTypeCalendarWeek -> dateFormat = WEEKLY_TIME_FORMAT
                else -> {}
            }

        } else {
            dateFormat = DAILY_TIME_FORMAT
        }
        return dateFormat
    }


    /**
     * This method will return time string  in the given format for different task type
     * based on time for months and weeks tasks  it will return date and time
     * based on time for  daily tasks it will return only time
     * */

    fun getTaskTime(taskType: TaskItemType, task: Task): String? {
        // AVAILABLE rows show no time, and types other than COMPLETED and AVAILABLE show the raw
        // window start and end joined by " - ".
        return when (taskType) {
            // The result is null when the task has no last response or that response has no update
            // time.
            COMPLETED -> {
                var dateStr: String? = null
                val taskLastResponse = task.taskLastResponse
                if (taskLastResponse != null) {
                    val lastUpdatedTime = taskLastResponse.lastUpdatedTime
                    if (lastUpdatedTime != null) {
                        val dateFormat = getDateFormatForCompletedTask(lastUpdatedTime.time, task.scheduleType)
                        dateStr = taskTransformer.taskDateToString(lastUpdatedTime, dateFormat)
                    }
                }
                dateStr
            }
            AVAILABLE -> null
            else -> "${task.timeWindowStart} - ${task.timeWindowEnd}"
        }

    }

    /**
     * The under-an-hour case wins over the zero-minute case. The restricted type uses the
     * "remaining" resources and all other types use the "available" ones.
     */
    private fun getStringBasedOnTypeAndTime(taskType: TaskItemType, isLessThanHourLeft: Boolean, isZeroMinute: Boolean): Int {

        return if (taskType == TaskItemType.AVAILABLE_TIME_RESTRICTED) {
            when {
                isLessThanHourLeft -> R.string.minutes_remaining
                isZeroMinute -> R.string.hours_remaining
                else -> R.string.hour_and_minutes_remaining
            }
        } else {
            when {
                isLessThanHourLeft -> R.string.minutes_available
                isZeroMinute -> R.string.hours_available
                else -> R.string.hour_and_minutes_available
            }
        }
    }

    /**
     * This method will return countDownTimerText [String]
     */
    fun getRestrictedTimeInStringFormat(task: Task, type: TaskItemType): String? {
        val remainingTime = getTaskTimeDifference(type, task)
        var stringResId: Int? = null
        // Exactly 0:00 left, or a time already passed, yields null, which callers treat as the window boundary being reached.
        val remainingTimeString = if (remainingTime.first < 0 || (remainingTime.first == 0 && remainingTime.second == 0)) null
        else {
            if (remainingTime.first < 1) {
                stringResId = getStringBasedOnTypeAndTime(type, true, false)
            } else {
                if (remainingTime.second == 0) {
                    stringResId = getStringBasedOnTypeAndTime(type, false, true)
                } else {
                    stringResId = getStringBasedOnTypeAndTime(type, false, false)
                }
            }
            when {
                // Under an hour only the minutes are passed, so 0h 25m gives minutes_remaining
                // with 25. Otherwise hours and minutes both go in, even for the whole-hour
                // resource, so 2h 0m passes 2 and 0.
                stringResId != null -> localizationUtils.getLocalizedString(context, stringResId, *(if (remainingTime.first < 1) arrayOf(remainingTime.second) else arrayOf(remainingTime.first, remainingTime.second)))
                else -> null
            }

        }

        return remainingTimeString
    }

    companion object {
        const val DAILY_TIME_FORMAT = "hh:mm aa"
        const val WEEKLY_TIME_FORMAT = "EEEE, hh:mm aa"
        const val MONTHLY_AND_MORE_FORMAT = "MM/dd/yyyy, hh:mm aa"
    }
}
