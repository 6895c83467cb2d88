/*
 * Contract of yes/no checks placing a task as available, missed or upcoming.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

interface TaskSchedule {
    fun isAvailableWithTimeWindow(task: Task): Boolean
    fun isAvailableWithoutTimeWindowTask(task: Task): Boolean
    fun isMissed(task: Task): Boolean
    fun isUpcoming(task: Task): Boolean
}
