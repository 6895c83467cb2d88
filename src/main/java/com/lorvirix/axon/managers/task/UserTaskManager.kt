package com.lorvirix.axon.managers.task

import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.task.Task

/**
 * Manages fetching user [Task] from platform
 *
 * @see [Task]
 */
interface UserTaskManager {

    /**
     *  Returns true if eligibility and consent tasks that have not necessarily reached a success state yet
     *  are included in the results.
     */
    fun includesNonSucceededEligibilityAndConsentTasksInResults(): Boolean

    /**
     *  Set to true if you want to include eligibility and consent tasks that have not necessarily reached a success state yet.
     *  This allows you to download the eligibility and consent tasks from all users to check their display state.
     */
    fun setIncludeNonSucceededEligibilityAndConsentTasksInResults(value: Boolean)

    /**
     * Fetches available user group flow rule assigned to the current currentPatient
     *
     * @return A list of flow rules along with the list of task.
     */
    suspend fun fetchGroupTasks(): AxonResult<FetchTasksResponse>

    /**
     * Fetches user group flow rules and tasks assigned to the current currentPatient if the current patient is a public user.
     *
     * @return A list of flow rules along with the list of task
     */
    suspend fun fetchPublicInformation(): AxonResult<FetchTasksResponse>

    /**
     * Fetches available user tasks assigned to the current currentPatient
     *
     * The server is queried for published instances of tasks and returned in the results.
     * These tasks will not contain the schedule or completion information.
     *
     * @return A list of [Task]
     */
    suspend fun fetchTasks(): AxonResult<List<Task>>
}
