/*
 * Declares one operation that maps a task list to another task list.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

interface TasksCloner {
    fun cloneNeededTasks(unclassifiedTasks: List<Task>): List<Task>
}
