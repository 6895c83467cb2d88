/*
 * Tracks one task response while it is being sent: its JSON content, the local files attached to
 * it keyed by name, the file uploads still outstanding, and its current upload phase. Its identity
 * is the task id and the UUID joined by an underscore, which both equals and hashCode use.
 * setFiles adds each file's size to a running total and sets that file's progress to zero.
 * setUploadProgressForFile then turns a percentage into bytes for one file, and uploadCompletion
 * divides the summed bytes by the total. removeUploadedFile deletes the local file and drops it
 * from both the file map and the upload list.
 */
package com.lorvirix.axon.managers.response

import com.google.gson.JsonObject
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.FileUpload
import java.io.File
import java.io.IOException
import java.util.UUID

class PendingResponse(
    var uploadPhase: UploadPhase,
    val uuid: UUID,
    val taskId: String,
    val taskType: TaskType,
    val taskResultId: String,
    var taskResponseId: String?,
    private var content: JsonObject?,
    filePathByFileName: Map<String, String>?,
    fileUploads: MutableList<FileUpload>?,
    private var taskCompletionSucceeded: Boolean
) {
    /**
     * Maps file name to local path; it stays null until setFiles runs, either from init when a map
     * is passed or from a later call.
     */
    private var files: MutableMap<String, String>? = null

    private var fileUploads: MutableList<FileUpload>? = fileUploads

    /**
     * Sum of the file lengths read when setFiles ran; lengths are not read again later.
     */
    private var totalBytesToUpload: Float = 0F
    /**
     * Bytes sent so far for each file name; setFiles seeds each name with zero.
     */
    private var uploadedBytesByFile: MutableMap<String, Float> = mutableMapOf()

    /**
     * Recomputed on every read by summing the per-file values, under the same object lock as
     * setUploadProgressForFile and removeUploadedFile.
     */
    @get:Synchronized
    private val uploadedBytes: Float
        get() {
            var total = 0F
            for (bytes in uploadedBytesByFile.values) {
                total += bytes
            }
            return total
        }

    init {
        filePathByFileName?.let { setFiles(it) }
    }

    /**
     * Case is ignored, so task ids "A1" and "a1" with the same UUID count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is PendingResponse && other.getFileName().equals(
            getFileName(),
            ignoreCase = true
        )
    }

    fun getContent() = content
    /**
     * Looks up the path by name and reads it through axonUtils; the result is null when there is
     * no map or no entry, or when the read throws IOException, which is printed and swallowed.
     */
    fun getFile(axonUtils: AxonUtils2, fileName: String?): ByteArray? {
        try {
            return files?.get(fileName)?.let {
                axonUtils.byteArrayFromFile(File(it))
            }
        } catch (ioException: IOException) {
            ioException.printStackTrace()
        }

        return null
    }

    fun getFileName() = taskId + FILE_NAME_SEPARATOR + uuid.toString()

    fun getFileUploads() = fileUploads

    fun getFiles() = files

    fun getTaskCompletionSucceeded() = taskCompletionSucceeded

    /**
     * This matches the file-name keys, as getFile does, not the file paths.
     */
    fun hasFileUploadWithFileName(fileName: String) = files?.containsKey(fileName) ?: false

    /**
     * False both when the list is null and when it is empty.
     */
    fun hasPendingFileUploads(): Boolean {
        return getFileUploads()?.isNotEmpty() == true
    }

    override fun hashCode() = getFileName().hashCode()

    /**
     * The path must be read before the map entry is removed, or the file on disk could no longer
     * be found to delete. The map key must match exactly, while upload entries are matched
     * ignoring case.
     */
    @Synchronized
    fun removeUploadedFile(fileName: String) {
        files?.get(fileName)?.let { filePath ->
            File(filePath).delete()
        }
        files?.remove(fileName)
        fileUploads?.removeAll { it.fileName.equals(fileName, ignoreCase = true) }
    }

    fun setContent(content: JsonObject?) {
       this.content = content
    }

    fun setFileUploads(uploads: MutableList<FileUpload>) {
        fileUploads = uploads
    }

    /**
     * The map is copied, so later changes to the caller's map do not reach this object.
     * File.length gives 0 for a missing file, which then adds nothing to the total.
     */
    fun setFiles(files: Map<String,String>) {
        this.files = files.toMutableMap()
        //preprocess total bytes to upload and initiate file uploaded bytes info.
        files.forEach {
            val file = File(it.value)
            totalBytesToUpload += file.length().toFloat()
            uploadedBytesByFile[it.key] = 0F
        }
    }

    fun setPhase(phase: UploadPhase) {
        uploadPhase = phase
    }

    fun setTaskCompletionSucceeded(taskCompletionSucceeded: Boolean) {
        this.taskCompletionSucceeded = taskCompletionSucceeded
    }

    /**
     * Example: progress 50 on a 2000-byte file stores 50 / 100 * 2000 = 1000 bytes. A name with no
     * path stores 0.
     */
    @Synchronized
    fun setUploadProgressForFile(fileName: String, progress: Float) {
        // progress is the percentage of the file sent so far; it is kept as bytes
        uploadedBytesByFile[fileName] = progress / 100 * (files?.get(fileName)?.let { File(it).length() } ?: 0L)
    }

    override fun toString(): String {

        return "\n fileName:" + getFileName() + "\n taskResponse: " + (taskResponseId
            ?: "none yet") +
                "\n uuid: " + uuid.toString() + "\n taskId: " + taskId + "\n taskResultId: " +
                taskResultId +
                "\n hasContent: " + (if (content != null) "true" else "false") + "\n Files:" +
                (files?.size ?: "null") + "\n uploads: " +
                (fileUploads?.size ?: "null") + "\n upload completion: " + uploadCompletion() +
                "\n"
    }

    /**
     * Returns a fraction, not a percentage: 1000 of 4000 bytes gives 0.25. It returns 0 when
     * nothing has been sent or the total is zero, which also avoids dividing by zero.
     */
    fun uploadCompletion(): Float {
        return if (totalBytesToUpload > 0F && uploadedBytes > 0F) {
            uploadedBytes / totalBytesToUpload
        }
        else 0F
    }

    enum class UploadPhase {
        ResponseCreation, FileUploads, MarkComplete, Completed
    }

    companion object {
        /**
         * Joins taskId and the UUID string in getFileName.
         */
        const val FILE_NAME_SEPARATOR = "_"
    }
}
