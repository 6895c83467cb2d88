/*
 * Sealed events for the stages of a task upload, each tagged with the task's id and type. Progress
 * adds an integer progress, and Error adds an optional Fault.
 */
package com.lorvirix.axon.model

import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.model.Fault

sealed class TaskUploadEvent(
    val taskId: String,
    val taskType: TaskType
) {
    class Preparing(
        taskId: String,
        taskType: TaskType
    ) : TaskUploadEvent(taskId, taskType)

    class Started(
        taskId: String,
        taskType: TaskType
    ) : TaskUploadEvent(taskId, taskType)

    class Uploading(
        taskId: String,
        taskType: TaskType
    ) : TaskUploadEvent(taskId, taskType)

    class Completed(
        taskId: String,
        taskType: TaskType
    ) : TaskUploadEvent(taskId, taskType)

    /**
     * progress is a plain Int, and no range is enforced here.
     */
    class Progress(
        taskId: String,
        taskType: TaskType,
        val progress: Int
    ) : TaskUploadEvent(taskId, taskType)

    class Error(
        taskId: String,
        taskType: TaskType,
        val fault: Fault?
    ) : TaskUploadEvent(taskId, taskType)
}
