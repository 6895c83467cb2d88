/*
 * Defines the Room row kept for each pending response, keyed by its task result id and holding the
 * owner's user id, task details, upload phase and content.
 */
package com.lorvirix.axon.storage.response

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The table name and column names come from these annotations, not the Kotlin names; only
 * taskResponseId may be null.
 */
@Entity(tableName = "pending_response")
data class PendingResponseEntity (
        @PrimaryKey @ColumnInfo(name = "task_result_id") val taskResultId: String,
        @ColumnInfo(name = "user_id") val userId: String,
        @ColumnInfo(name = "uuid") val uuid: String,
        @ColumnInfo(name = "task_id") val taskId: String,
        @ColumnInfo(name = "task_response_id") val taskResponseId: String?,
        @ColumnInfo(name = "task_type") val taskType: String,
        @ColumnInfo(name = "upload_phase") val uploadPhase: String,
        @ColumnInfo(name = "content") val content: String,
        @ColumnInfo(name = "timestamp", defaultValue = "CURRENT_TIMESTAMP") val timestamp: Long
)
