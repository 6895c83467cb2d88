/*
 * Places a task against today's clock using its "HH:mm" window bounds, which the injected
 * transformer turns into Calendars on today's date. Each check reads the current time afresh.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task
import java.util.Calendar

class TaskScheduleImpl(
    private val taskDateTransformer: TaskDateTransformer
) : TaskSchedule {

    override fun isAvailableWithTimeWindow(task: Task): Boolean {
        // With useTimeWindow set, a null start or end throws here. Both bounds are compared
        // strictly, so a window of "08:00" to "17:30" is available at 12:15 but not at 18:00.
        if (task.useTimeWindow && task.timeWindowStart!!.isNotEmpty() && task.timeWindowEnd!!.isNotEmpty()) {
            val currentTime = Calendar.getInstance()
            val startCal =
                taskDateTransformer.convertTaskTimeToCalendarFormat(task.timeWindowStart)
            val endCal = taskDateTransformer.convertTaskTimeToCalendarFormat(task.timeWindowEnd)

            if (currentTime.after(startCal) && currentTime.before(endCal)) {
                return true
            }
        }
        return false
    }

    /**
     * This is the only check that looks at completion, and it applies only to tasks without a
     * window.
     */
    override fun isAvailableWithoutTimeWindowTask(task: Task): Boolean {
        return !task.useTimeWindow && !task.isCompleted
    }

    override fun isMissed(task: Task): Boolean {
        // Only the end bound is needed. For the same window, 18:00 counts as missed, and a task
        // can be missed even when it is completed.
        if (task.useTimeWindow && task.timeWindowEnd!!.isNotEmpty()) {
            val currentDate = Calendar.getInstance()
            val taskEndCal =
                taskDateTransformer.convertTaskTimeToCalendarFormat(task.timeWindowEnd)
            if (currentDate.after(taskEndCal))
                return true
        }
        return false
    }

    override fun isUpcoming(task: Task): Boolean {
        // The end must also be non-empty, although only the start is compared. For the same
        // window, 07:00 counts as upcoming.
        if (task.useTimeWindow && task.timeWindowStart!!.isNotEmpty() && task.timeWindowEnd!!.isNotEmpty()) {
            val currentDate = Calendar.getInstance()
            val taskStartCal =
                taskDateTransformer.convertTaskTimeToCalendarFormat(task.timeWindowStart)
            if (currentDate.before(taskStartCal))
                return true
        }
        return false
    }
}
