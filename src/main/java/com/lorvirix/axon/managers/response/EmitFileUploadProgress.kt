package com.lorvirix.axon.managers.response

import com.lorvirix.axon.model.TaskUploadEvent

/**
 * This method emits event of the file upload progress for the [pendingResponse]
 * */
suspend fun UserResponseUploader.emitFileUploadProgress(pendingResponse: PendingResponse, fileName: String, progress: Float) {
    // Reports the whole response's completion, not this file's progress, as a percentage; toInt
    // truncates, e.g. 66.7 becomes 66.
    uploaderEvents.emit(
        TaskUploadEvent.Progress(
            pendingResponse.taskId,
            pendingResponse.taskType,
            (pendingResponse.uploadCompletion() * 100).toInt()
        )
    )
}
