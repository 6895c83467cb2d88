/*
 * Orders the tasks inside each category of a sorted map by a chain of keys, from task fields and
 * then TaskSchedule checks, and writes each sorted list back into that same map, which it returns.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.task.Task
import java.util.SortedMap

class TaskSorterImpl(private val taskSchedule: TaskSchedule) : TaskSorter {

    override fun sortTaskByScheduleAssignment(unsortedTasks: SortedMap<TaskItemCategory?, List<Task>?>): SortedMap<TaskItemCategory?, List<Task>?> {

        // Booleans sort false before true, so open tasks come before completed ones. Then the
        // newest response comes first, with null times last. Each later schedule check only breaks
        // remaining ties, putting non-matching tasks first.
        val comparator = compareBy<Task>
        { task -> task.isCompleted }
            .thenByDescending { task -> task.taskLastResponse?.lastUpdatedTime }
            .thenBy { task -> taskSchedule.isMissed(task) }
            .thenBy { task -> taskSchedule.isUpcoming(task) }
            .thenBy { task -> taskSchedule.isAvailableWithoutTimeWindowTask(task) }
            .thenBy { task -> taskSchedule.isAvailableWithTimeWindow(task) }

        for (entry in unsortedTasks.entries) {
            val (category, tasks) = entry
            val sorted = tasks?.sortedWith(comparator)
            // Sets the value under the existing key, so the caller's map is changed. A null list
            // stays null.
            unsortedTasks[category] = sorted?.toMutableList()
        }

        return unsortedTasks
    }
}
