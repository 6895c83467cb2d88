/*
 * Flattens categorized tasks into one list of display items. Each non-empty category gets a
 * divider, a title, an optional subtitle and another divider, then one item per task, typed
 * through TaskSchedule checks.
 */
package com.lorvirix.axon.flask.timewindow

import android.content.Context
import com.lorvirix.axon.model.task.Task

class TaskTransformerImpl(val context: Context, private val taskSchedule: TaskSchedule) :
    TaskTransformer {
    override fun mapTaskToBaseItems(tasks: Map<TaskItemCategory, List<Task>>): List<TaskItem> {

        return mutableListOf<TaskItem>().apply {
            // Categories follow the map's own iteration order. An empty list adds nothing, not
            // even a header.
            tasks.forEach { (category, it) ->
                if (it.isNotEmpty()) {
                    add(addDivider())
                    add(addTitleTaskItem(category))
                    category.subtitle?.let {
                        add(addSubTitleTaskItem(category))
                    }
                    add(addDivider())
                    it.forEach { task ->
                        add(TaskItem(getTaskItemType(task), task, category))
                    }
                }
            }

            // Closes the last group with a divider, and with no tasks at all the result stays
            // empty. Example: one category with two tasks and no subtitle gives a divider, title,
            // divider, two tasks and a divider, six items.
            if (isNotEmpty()) {
                add(addDivider())
            }
        }
    }

    private fun getTaskItemType(task: Task): TaskItemType {
        // The first matching branch wins, so completion outranks every schedule state. A task with
        // useTimeWindow false is AVAILABLE unless completed, and missed is tested before available
        // and upcoming.
        return when {
            task.isCompleted -> TaskItemType.COMPLETED
            task.useTimeWindow && taskSchedule.isMissed(task) -> TaskItemType.MISSED
            task.useTimeWindow && taskSchedule.isAvailableWithTimeWindow(task) -> TaskItemType.AVAILABLE_TIME_RESTRICTED
            task.useTimeWindow && taskSchedule.isUpcoming(task) -> TaskItemType.UPCOMING
            else -> TaskItemType.AVAILABLE
        }
    }

    private fun addDivider(): TaskItem {
        return TaskItem(TaskItemType.DIVIDER)
    }

    private fun addTitleTaskItem(category: TaskItemCategory): TaskItem {
        return TaskItem(
            type = TaskItemType.TITLE,
            category = category
        )
    }

    private fun addSubTitleTaskItem(category: TaskItemCategory): TaskItem {
        return TaskItem(
            type = TaskItemType.SUBTITLE,
            category = category
        )
    }

}
