/*
 * Sorts each task into one of four recurrence buckets by its schedule type and returns them in a
 * sorted map. The result always holds all four category keys, and a bucket with no matching tasks
 * maps to an empty list.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task
import java.util.SortedMap
import java.util.TreeMap

class TaskClassifierImpl : TaskClassifier {
    override fun classifyTaskList(unclassifiedTasks: List<Task>): SortedMap<TaskItemCategory?, List<Task>?> {
        // A TreeMap keeps the keys in the category type's natural order, so callers iterate the
        // categories in that order whatever the order of insertion below.
        val classifiedTasks: SortedMap<TaskItemCategory?, List<Task>?> = TreeMap()
        val dailyTaskList: MutableList<Task> = ArrayList()
        val weeklyTaskList: MutableList<Task> = ArrayList()
        val monthlyTaskList: MutableList<Task> = ArrayList()
        val asNeededTasks: MutableList<Task> = ArrayList()
        // Each task keeps its input order within its bucket, and a task lands in exactly one
        // bucket.
        for (task in unclassifiedTasks) {
            when (task.scheduleType) {
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable -> asNeededTasks.add(task)
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeOneTime,
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeHour,
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeDay,
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarDay -> dailyTaskList.add(task)
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarWeek -> weeklyTaskList.add(task)
                TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarMonth -> monthlyTaskList.add(task)
                else -> asNeededTasks.add(task)
            }
        }
        // Empty buckets are inserted too, so lookups of these four keys never return null.
        classifiedTasks[TaskItemCategory.DAILY] = dailyTaskList
        classifiedTasks[TaskItemCategory.WEEKLY] = weeklyTaskList
        classifiedTasks[TaskItemCategory.MONTHLY] = monthlyTaskList
        classifiedTasks[TaskItemCategory.AS_NEEDED] = asNeededTasks
        return classifiedTasks
    }
}
