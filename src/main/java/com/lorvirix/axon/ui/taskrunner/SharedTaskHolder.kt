package com.lorvirix.axon.ui.taskrunner

import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.task.Task

/**
 * Models a holder for the shared task and task response to be used across different view models,
 * such as the task runner and the sync modal dialogs.
 */
class SharedTaskHolder {

    /**
     * Holds the task being run.
     */
    var task: Task? = null

    /**
     * Holds a reference to the current task response in memory for share with the modal sync.
     */
    var response: TaskResponse? = null
}
