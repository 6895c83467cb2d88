/*
 * Converts PendingResponse objects to PendingResponseEntity rows and back. Going to the database,
 * the response's content, file map, serialized uploads and completion flag are packed into one
 * JSON object, which is stored as the entity's content string. Ids, task type and upload phase
 * become separate columns, and the user id comes from the session info. Coming back, that JSON is
 * parsed and each part is read with a default when its key is missing.
 */
package com.lorvirix.axon.storage.response

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.response.PendingResponse
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.model.contextobjects.FileUpload
import java.util.UUID

/**
 * Converts between storage models (entities) and business objects (models).
 */
class ModelMapper(private val axonSessionInfo: AxonSessionInfo) {
    /**
     * Keys of the JSON object kept in the entity's content column. toJson and
     * mapToPendingResponseModel must use the same names.
     */
    companion object {
        const val keyTaskContent = "taskContent"
        const val keyTaskFiles = "taskFiles"
        const val keyTaskFilesUploads = "taskUploads"
        const val keyTaskCompletion = "taskCompletion"
    }

    private fun PendingResponse.toJson(): JsonObject {
        return JsonObject().apply {
            val dbFiles = JsonObject()
            val dbUploads = JsonArray()
            // Content is written only when it has at least one entry. A null or empty object
            // leaves the key out and reads back as null.
            if (getContent()?.entrySet()?.isNotEmpty() == true)
                add(keyTaskContent, getContent())
            getFiles()?.forEach {
                dbFiles.addProperty(it.key, it.value)
            }
            // Files and uploads are always written, as an empty object or array when there are
            // none.
            add(keyTaskFiles, dbFiles)
            getFileUploads()?.forEach {
                dbUploads.add(it.serialize())
            }
            add(keyTaskFilesUploads, dbUploads)
            addProperty(keyTaskCompletion, getTaskCompletionSucceeded())
        }
    }

    /**
     * The timestamp is taken at mapping time, and the DAO orders getAll and getNext by it.
     * taskType and uploadPhase are stored as their toString text, which the reverse mapping reads
     * back with valueOf.
     */
    fun mapToDbEntity(pr: PendingResponse): PendingResponseEntity {
        return PendingResponseEntity(
            taskResultId = pr.taskResultId,
            userId = axonSessionInfo.publicUserId,
            uuid = pr.uuid.toString(),
            taskId = pr.taskId,
            taskResponseId = pr.taskResponseId,
            taskType = pr.taskType.toString(),
            uploadPhase = pr.uploadPhase.toString(),
            content = pr.toJson().toString(),
            timestamp = System.currentTimeMillis()
        )
    }

    fun mapToPendingResponseModel(dbRecord: PendingResponseEntity): PendingResponse {
        val dbContent = JsonParser.parseString(dbRecord.content).asJsonObject
        val content = dbContent[keyTaskContent]?.asJsonObject
        // A missing completion key reads as false.
        val isTaskCompletionSucceeded = dbContent[keyTaskCompletion]?.asBoolean ?: false

        val jsonFiles = dbContent[keyTaskFiles]?.asJsonObject ?: JsonObject()
        val files = hashMapOf<String, String>()
        jsonFiles.entrySet().forEach {
            files[it.key] = it.value.asString
        }

        val jsonUploads = dbContent[keyTaskFilesUploads]?.asJsonArray ?: JsonArray()
        val fileUploads = mutableListOf<FileUpload>()
        jsonUploads.forEach {
            fileUploads.add(FileUpload.deserializedFileUpload(it.asJsonObject))
        }

        // valueOf throws IllegalArgumentException if the stored text matches no constant.
        return PendingResponse(
            uploadPhase = PendingResponse.UploadPhase.valueOf(dbRecord.uploadPhase),
            uuid = UUID.fromString(dbRecord.uuid),
            taskId = dbRecord.taskId,
            taskType = TaskType.valueOf(dbRecord.taskType),
            taskResultId = dbRecord.taskResultId,
            taskResponseId = dbRecord.taskResponseId,
            content = content,
            filePathByFileName = null,
            fileUploads = fileUploads,
            taskCompletionSucceeded = isTaskCompletionSucceeded
        ).apply {
            // Files are restored through setFiles after construction, while the constructor gets
            // null for filePathByFileName.
            setFiles(files)
        }
    }
}
