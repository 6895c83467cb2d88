/*
 * Contract for reordering the task lists inside a category-keyed map.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task
import java.util.SortedMap

interface TaskSorter {
    fun sortTaskByScheduleAssignment(unsortedTasks: SortedMap<TaskItemCategory?, List<Task>?>): SortedMap<TaskItemCategory?, List<Task>?>
}
