package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task

/**
 * A wrapper to hold tasks and their assignment rules
 *
 * @property [tasks] A list of [Task]
 * @property [flowRules] A list of [TaskAssignment]
 */
class FetchTasksResponse(
        val tasks:List<Task>,
        val flowRules:List<TaskAssignment>
)
