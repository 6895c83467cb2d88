/*
 * Contract for sending task responses: sendResponse and retrySendingResponse take the task,
 * lastTaskResponse is settable, and events exposes upload events as a SharedFlow.
 */
package com.lorvirix.axon.managers.response

import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.task.Task
import kotlinx.coroutines.flow.SharedFlow

interface ResponseUploader {

    val events: SharedFlow<TaskUploadEvent>

    var lastTaskResponse: TaskResponse?

    fun retrySendingResponse(task: Task)

    fun sendResponse(task: Task, taskResponse: TaskResponse)
}
