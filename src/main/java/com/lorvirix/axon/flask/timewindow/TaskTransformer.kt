/*
 * Declares turning tasks grouped by category into one flat list of display items.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

interface TaskTransformer {
    fun mapTaskToBaseItems(tasks: Map<TaskItemCategory, List<Task>>): List<TaskItem>
}
