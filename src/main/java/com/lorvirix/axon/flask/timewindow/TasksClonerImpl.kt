/*
 * Expands a task list into the rows to show. Tasks that are not completed pass through unchanged,
 * while each completed task becomes one copy per stored response, plus one reset copy when it can
 * be taken again.
 */
package com.lorvirix.axon.flask.timewindow

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState

class TasksClonerImpl : TasksCloner {

    override fun cloneNeededTasks(unclassifiedTasks: List<Task>): List<Task>  {

        var list = mutableListOf<Task>()

        unclassifiedTasks.forEach {
            // A completed task with two responses that is always available yields three entries;
            // one with no responses that meets neither condition below yields none.
            if (it.isCompleted) {
                // one completed copy per recorded response
                if (it.listOfTaskResponses != null && it.listOfTaskResponses.isNotEmpty()) {
                    it.listOfTaskResponses.forEach { response ->

                        val clone = it.clone()

                        clone.taskLastResponse = response
                        list.add(clone)
                    }
                }

                // plus a fresh, not completed copy when the task can be taken again
                if (it.scheduleType == TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable || it.taskState == TaskState.TaskStateReady) {


                    val clone = it.clone()

                    clone.taskLastResponse = null
                    clone.setIsCompleted(false)

                    list.add(clone)

                }
            } else {
                list.add(it)
            }

        }

        return list
    }
}
