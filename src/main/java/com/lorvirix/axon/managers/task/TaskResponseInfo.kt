package com.lorvirix.axon.managers.task

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Represents the number of completed responses for a task.
 *
 * @property [completedCount] The number of responses submitted for this task
 * @property [taskInfo] The object holding the id of the task
 * @property [taskResponseId] The latest task response id
 */
class TaskResponseInfo {
    @SerializedName("completedCount")
    private var completedCount: String? = null

    @SerializedName("_id")
    private var taskInfo: JsonObject? = null

    @SerializedName("taskResponse")
    val taskResponseId: String? = null

    /**
     * The number of times that the [Task] has been completed with a value of 0
     * if never completed or a value of 1 or more when completed at least once.
     */
    fun getTaskCompletedCount(): Int? {
        // completedCount arrives as text. Null gives 0, so the result is never null, but
        // non-numeric text makes toInt throw NumberFormatException.
        return completedCount?.toInt() ?: 0
    }

    fun getTaskId(): ObjectId {
        // The task id is nested under "_id" inside the "_id" object. This throws if taskInfo is
        // null or that inner value is missing.
        return ObjectId(taskInfo!!["_id"].asString)
    }
}
