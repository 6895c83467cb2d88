/*
 * Pairs a row type with an optional task and category for task lists.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task

data class TaskItem(
    var type: TaskItemType,
    var task: Task? = null,
    val category: TaskItemCategory? = null
)
