/*
 * Contract for grouping a flat task list into category-keyed sorted buckets.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task
import java.util.SortedMap

interface TaskClassifier {
    fun classifyTaskList(unclassifiedTasks: List<Task>): SortedMap<TaskItemCategory?, List<Task>?>
}
