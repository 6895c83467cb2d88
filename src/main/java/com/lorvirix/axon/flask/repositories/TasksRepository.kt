/*
 * Loads the user's tasks and returns them grouped into categories and sorted, while keeping the
 * raw list in memory for later status checks. Before loading tasks it tries to pull patient data,
 * but a failure there is logged and does not stop the task fetch. The auth-status and
 * preliminary-task methods read only the cached list, so they reflect the most recent successful
 * fetch that returned data. Uploads go through ResponseUploader, and its events are remapped so
 * that error faults are localized.
 */
package com.lorvirix.axon.flask.repositories

import android.content.Context
import android.util.Log

import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.flask.timewindow.TaskClassifier
import com.lorvirix.axon.flask.timewindow.TaskItemCategory
import com.lorvirix.axon.flask.timewindow.TaskSorter
import com.lorvirix.axon.flask.timewindow.TasksCloner
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.study.SignedConsentInfo
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.model.primitives.ObjectId

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class TasksRepository(
    private val context: Context,
    private val axon: MdAxon,
    private val taskManager: UserTaskManager,
    private val taskSorter: TaskSorter,
    private val responseUploader: ResponseUploader,
    private val taskClassifier: TaskClassifier,
    private val tasksCloner: TasksCloner,
    private val localizationHelper: LocalizationHelper,
    private val localizationUtils: LocalizationUtils,
    private val userRepository: UserRepository,
    private val patientDataRepository: PatientDataRepository
) {

    companion object {
        const val TAG = "TasksRepository"
    }

    var lastTask: Task? = null
    /**
     * Raw, unclassified tasks from the last successful fetch that returned data. It starts empty,
     * so the query methods return false or null until a fetch succeeds.
     */
    private val tasksList = arrayListOf<Task>()

    /**
     * Reads the uploader's value on every access instead of storing a copy here.
     */
    val lastTaskResult: TaskResponse?
        get() = responseUploader.lastTaskResponse


    suspend fun fetchConsentDocument(taskId: String): AxonResult<SignedConsentInfo> {
        // The task id string is wrapped in an ObjectId, and the lookup runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            axon.getConsentDocumentForTask(ObjectId(taskId))
        }
    }

    /**
     * Fetches tasks and returns them classified into [TaskItemCategory] buckets.
     */
    suspend fun fetchTasks(): AxonResult<Map<TaskItemCategory, List<Task>>> = withContext(Dispatchers.IO) {
        // pull patient data
        val currentUser = userRepository.getCurrentUser()
        // With no user logged in, the patient data step is skipped and tasks are still fetched.
        if (currentUser == null) {
            Log.d(TAG, "no user logged in, skipping patient data pull")
        } else {
            Log.d(TAG, "fetching patient data.. ${Thread.currentThread().name}")
            // Any exception from the patient data pull is caught and logged, so the task fetch
            // below still runs.
            try {
                val patientData =
                    patientDataRepository.fetchPatientData(currentUser.id.stringRepresentation()!!)
                if (patientData == null) {
                    Log.d(TAG, "no user logged in, skipping patient data pull")
                }
            } catch (e: Exception) {
                Log.e(TAG, "Bleed Request Failed: $e", e)
            }
        }

        // Tasks are fetched whatever the outcome of the patient data step.
        return@withContext taskManager.fetchTasks().let { result ->
            when (result) {
                is AxonResult.Success -> {
                    // When the fetched data is null, the call succeeds with an empty map and the
                    // cached list is left as it was.
                    result.data?.let {
                        // The list is cleared and then refilled, so the cache mirrors the latest
                        // fetch. It holds the uncloned originals, not the classified result.
                        tasksList.run {
                            clear()
                            addAll(it)
                        }
                        // Processing order is clone where needed, then classify into categories,
                        // then sort by schedule assignment.
                        val result = taskSorter.sortTaskByScheduleAssignment(
                            taskClassifier.classifyTaskList(
                                tasksCloner.cloneNeededTasks(it)
                            )
                        )
                        @Suppress("UNCHECKED_CAST")
                        return@withContext AxonResult.Success(result as Map<TaskItemCategory, List<Task>>)
                    } ?: return@withContext AxonResult.Success(mutableMapOf())
                }
                is AxonResult.Error -> {
                    // The fault is passed through unchanged, and the cache keeps its previous
                    // contents.
                    return@withContext AxonResult.Error(result.fault)
                }
            }
        }
    }

    fun uploadTaskResponse(task: Task, taskResponse: TaskResponse?) {
        // A null response means nothing new was produced, so the uploader retries for this task;
        // otherwise the given response is sent.
        if (taskResponse == null) {
            responseUploader.retrySendingResponse(task)
        } else {
            responseUploader.sendResponse(task, taskResponse)
        }
    }

    /**
     * Returns true if any cached Authentication task is completed.
     */
    fun isAuthTaskCompleted(): Boolean {
        tasksList.forEach {
            if (it.type == TaskType.Authentication && it.isCompleted()) {
                return true
            }
        }
        return false
    }

    /**
     * Returns true if any cached Authentication task is incomplete. With two auth tasks, this and
     * the completed check can both be true.
     */
    fun isAuthTaskPending(): Boolean {
        tasksList.forEach {
            if (it.type == TaskType.Authentication && !it.isCompleted()) {
                return true
            }
        }
        return false
    }

    fun getResponseUploaderEvents(): Flow<TaskUploadEvent> =
        responseUploader.events
            .map { event ->
                Log.d(TAG, "Task upload event $event: ${event.taskId}")
                // Only Error events are rebuilt, with the fault localized to the user's preferred
                // locale; every other event passes through as is.
                return@map if (event is TaskUploadEvent.Error) {
                    TaskUploadEvent.Error(
                        event.taskId,
                        event.taskType,
                        localizationHelper.localizeFault(
                            event.fault, localizationUtils.getPreferredLocale(context)
                        )
                    )
                } else {
                    event
                }
            }

    /**
     * Returns preliminary task such as Eligibility task, Consent task, Authentication task.
     */
    fun getPreliminaryTask(): Task? {
        // Collects every task that is in the Ready state.
        val tasks: MutableList<Task> = arrayListOf()
        for (task in tasksList) {
            if (task.taskState == TaskState.TaskStateReady) {
                tasks.add(task)
            }
        }

        // Returns a task only when exactly one task is ready and it is Eligibility, Consent or
        // Authentication. For example, a ready Consent task alongside another ready task yields
        // null.
        return if (tasks.size == 1 &&
            (tasks[0].type == TaskType.Eligibility ||
                    tasks[0].type == TaskType.Consent ||
                    tasks[0].type == TaskType.Authentication)
        ) {
            tasks[0]
        } else {
            null
        }
    }
}
