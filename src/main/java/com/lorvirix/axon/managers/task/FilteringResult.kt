package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.Task

/**
 * A wrapper to hold tasks and their assignment rules for filtering tasks
 *
 * @property [tasks] A list of [Task]
 * @property [flowRulesByTask] A map containing [TaskAssignment] by task identifiers
 */
class FilteringResult(val tasks: List<Task>, val flowRulesByTask:MutableMap<String,TaskAssignment>)
