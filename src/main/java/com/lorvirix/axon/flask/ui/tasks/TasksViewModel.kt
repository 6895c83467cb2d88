/*
 * Drives a task list screen. It loads tasks through TasksRepository, caches them grouped by
 * category in `tasks`, and posts display items, counts and progress or error signals to LiveData
 * fields that the UI observes. A task launched with launchTask is stored as the repository's last
 * task. When its screen returns, handleActivityResult reads the answers, trims the list and starts
 * the upload. Upload events for that task come back through the collector set up in init, which
 * dispatches to the onTaskResponse* handlers; completed uploads of any other task only trigger a
 * refresh. Notification bus events clear the cache on login and reload on locale change.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.timewindow.TaskItemCategory
import com.lorvirix.axon.flask.timewindow.TaskItemType
import com.lorvirix.axon.flask.timewindow.TaskTransformer
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.invalidUserSession
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import java.util.Date

open class TasksViewModel(
    private val context: Application,
    private val studyRepository: StudyRepository,
    private val tasksRepository: TasksRepository,
    private val userRepository: UserRepository,
    private val preferences: PatientAppPreferences,
    private val taskFormatter: TaskTransformer,
    private val notificationBus: NotificationBus
) : AndroidViewModel(context) {

    /**
     * Carries the id of the task whose consent document has just been fetched, posted only from
     * onTaskResponseUploaded.
     */
    val consentLauncher = SingleLiveEvent<ObjectId>()

    val message = SingleLiveEvent<String>()
    val unexpectedError = SingleLiveEvent<Unit>()
    val serverError = SingleLiveEvent<Int>()
    val studyNotFound = SingleLiveEvent<Unit>()
    val showUploadProgress = SingleLiveEvent<Boolean>()

    /**
     * A plain MutableLiveData rather than a single event, so the latest progress text stays held
     * and is delivered again to a new observer.
     */
    val showProgress = MutableLiveData<String?>()
    val hideProgress = SingleLiveEvent<Unit>()

    val reloading = SingleLiveEvent<Boolean>()
    val launchLogin = SingleLiveEvent<Unit>()
    val retrySignUp = SingleLiveEvent<Unit>()

    val clockTick = SingleLiveEvent<Unit>()
    val formErrorNotification = SingleLiveEvent<String>()
    val baseTasksItemsList = MutableLiveData<List<TaskItem>?>()
    val emptyTaskList = MutableLiveData<Unit>()
    val launchTask = SingleLiveEvent<Unit>()
    val disableWarning = SingleLiveEvent<Unit>()
    val availableTasksCount = MutableLiveData<Int>()
    val launchInitialConfigScreen = SingleLiveEvent<Unit>()
    val refreshLocale = SingleLiveEvent<Boolean>()

    /**
     * Set when a consent review step was accepted. It makes the next completed upload fetch the
     * consent document instead of refreshing the list, and it is cleared on
     * REQUEST_COMPLETED_CONSENT.
     */
    private var completedConsentIsShowing: Boolean = false

    /**
     * The only tracked task fetch. fetchTasks cancels it before starting another, and onStart
     * checks whether it is still running.
     */
    private var loadingTasksJob: Job? = null
    /**
     * Cached tasks by category; null means the next fetchTasks goes to the repository. It is set
     * in onTasksLoaded, trimmed by uploadTaskResponse and nulled on refresh or login.
     */
    private var tasks: Map<TaskItemCategory, List<Task>>? = null
    /**
     * Credentials taken from an authentication task's answers, held until that task's upload
     * completes and updateFingerprintUserCredentials persists them.
     */
    private var enteredEmail: String? = null
    private var enteredPassword: String? = null

    init {
        // listen for changes in the notification bus.
        viewModelScope.launch {
            // The login event only drops the cache and posts a null list without fetching. The
            // next fetchTasks call therefore reloads from the repository instead of reusing stale
            // tasks.
            notificationBus.listen { event ->
                when (event.code) {
                    "kMDNotificationUserDidLogin" -> {
                        // Invalidate tasks to force reloading them.
                        tasks = null
                        baseTasksItemsList.postValue(null)
                    }
                    "LOCALE_CHANGE" -> {
                        refreshLocale.postValue(true)
                        fetchTasks(true)
                    }
                }
            }
        }

        // listen for task upload events.
        viewModelScope.launch {
            // An event belongs to the launched task when its id equals the last task's id in
            // string form. Events for other tasks are ignored unless they report completion.
            tasksRepository.getResponseUploaderEvents()
                .collect {
                    Log.d(TAG, ">>> Response uploader event: $it")
                    // events of the last launched task are handled here
                    if (it.taskId == lastTask?.id?.stringRepresentation()) {
                        when (it) {
                            is TaskUploadEvent.Completed -> onTaskResponseUploaded(it)
                            is TaskUploadEvent.Error -> onTaskResponseUploadFailed(it)
                            else -> onUploadingTaskResponse(it)
                        }
                    } else {
                        if (it is TaskUploadEvent.Completed) {
                            // completed uploads of other tasks refresh the list of tasks.
                            refreshTasks()
                        }
                    }
                }
        }
    }

    /**
     * Both calls start separate coroutines, so tasks and assets load concurrently and fail
     * independently.
     */
    fun fetchData() {
        fetchTasks()
        fetchAssets()
    }

    /**
     * Throws instead of returning null, so callers may only use it once the repository holds a
     * configuration.
     */
    fun getStudyConfiguration() = studyRepository.studyConfiguration
        ?: throw IllegalStateException("studyConfiguration cannot be null.")

    /**
     * With refresh false and a cache present, the cached map is shown and the method returns
     * without starting a job. With no cache, the loading text is shown first. With refresh true,
     * the cache is dropped and `reloading` is posted before fetching.
     */
    fun fetchTasks(refresh: Boolean = false) {
        if (refresh) {
            tasks = null
            reloading.postValue(true)
        } else {
            tasks?.let {
                showTasks(taskFormatter.mapTaskToBaseItems(it).toMutableList())
                return
            } ?: showProgress(R.string.main_loading_data)
        }

        // Cancelling the previous job, together with the isActive check after the suspend call,
        // ensures that only the most recent request posts a result.
        loadingTasksJob?.cancel()
        loadingTasksJob = viewModelScope.launch {
            val result = tasksRepository.fetchTasks()
            if (isActive) {
                when (result) {
                    is AxonResult.Success -> {
                        onTasksLoaded(result.data)
                    }
                    is AxonResult.Error -> {
                        onTasksLoadFault(result.fault!!)
                    }
                }
            }
        }
    }

    /**
     * Posts the list, ends the reloading state and counts the entries that can be started now. For
     * example, three items with types AVAILABLE, AVAILABLE_TIME_RESTRICTED, and AVAILABLE in the
     * AS_NEEDED category give a count of 2.
     */
    private fun showTasks(tasksList: MutableList<TaskItem>) {
        baseTasksItemsList.postValue(tasksList)
        reloading.postValue(false)
        val availableTasks = tasksList.filter { (it.type == TaskItemType.AVAILABLE_TIME_RESTRICTED ||
                it.type == TaskItemType.AVAILABLE) && it.category != TaskItemCategory.AS_NEEDED }
        availableTasksCount.postValue(availableTasks.count())
    }

    private fun onTasksLoaded(tasks: Map<TaskItemCategory, List<com.lorvirix.axon.model.task.Task>>) {
        // A completed authentication task with none pending opens login. Otherwise the
        // preliminary task may launch. Either way the list below is still cached and posted.
        if (tasksRepository.isAuthTaskCompleted() && !tasksRepository.isAuthTaskPending()) {
            // go to login
            launchLogin.postValue(Unit)
        } else {
            showPreliminaryTask()
        }
        // The cache is stored after the navigation signal is posted, and the list is shown in both
        // branches.
        this.tasks = tasks

        showTasks(taskFormatter.mapTaskToBaseItems(tasks).toMutableList())
    }

    /**
     * Launches the preliminary task only when the repository returns one and the user has never
     * logged in; otherwise nothing happens.
     */
    private fun showPreliminaryTask() {
        tasksRepository.getPreliminaryTask()?.let { preliminaryTask ->
            if (!userRepository.hasBeenLoggedIn()) {
                launchTask(preliminaryTask)
            }
        }
    }

    /**
     * Resolves the text in the user's preferred locale rather than the system one.
     */
    private fun showProgress(resId: Int) =
        showProgress.postValue(context.getLocalizedString(preferredLocale, resId))

    /**
     * Faults of an invalid user session post nothing here. Only the unknown-host branch hides
     * progress; its serverError source is mapped back to fetchTasks when the error screen returns
     * a retry under REQUEST_ERROR.
     */
    private fun onTasksLoadFault(fault: Fault) {
        if (!fault.invalidUserSession()) {
            if (fault.code == "kNotFound") {
                studyNotFound.postValue(Unit)
            } else {
                if (fault.code == "kUnknownHost") {
                    message.postValue(context.getLocalizedString(preferredLocale, R.string.main_no_network_task))
                    hideProgress.postValue(Unit)
                    serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_NETWORK_LOAD_DATA_ERROR)
                } else {
                    unexpectedError.postValue(Unit)
                }
            }
        }
    }

    /**
     * The repository reports success as a boolean; false is shown as an unexpected error.
     */
    fun fetchAssets() {
        // refresh the study assets.
        viewModelScope.launch {
            val completed = studyRepository.fetchAssets()
            if (!completed) {
                unexpectedError.postValue(Unit)
            }
        }
    }

    /**
     * For tasks that are not always available, the task is marked completed and removed from the
     * cache before the upload runs, so the list updates at once. For example, A:[t1,t2] and B:[t3]
     * with t2 uploaded become A:[t1] and B:[t3], and empty categories are kept. With a null task,
     * the map is rebuilt (empty if nothing was cached) and shown, but no upload is started.
     */
    private fun uploadTaskResponse(task: Task?, taskResponse: TaskResponse?) {
        if (task?.scheduleType != TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable) {
            task?.setIsCompleted(true)
            // remove the uploaded task from the displayed list
            val remainingTasks = LinkedHashMap<TaskItemCategory, List<Task>>()
            tasks?.forEach { (category, categoryTasks) ->
                remainingTasks[category] = categoryTasks.filter { it.id != task?.id }
            }
            tasks = remainingTasks
            showTasks(taskFormatter.mapTaskToBaseItems(remainingTasks).toMutableList())
        }
        task?.run {
            // The outcome is not returned here. It arrives as TaskUploadEvents through the
            // collector set up in init.
            viewModelScope.launch {
                tasksRepository.uploadTaskResponse(task, taskResponse)
            }
        }
    }

    /**
     * Any result other than OK, whatever the request code, only offers the preliminary task again.
     */
    fun handleActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            resultCode != Activity.RESULT_OK -> {
                /* The task was not completed, so show the preliminary task again. */
                showPreliminaryTask()
            }
            else -> {
                when (requestCode) {
                    // For authentication tasks, the email is written to preferences immediately
                    // while the password waits for a completed upload. For consent tasks, each
                    // review step result is checked: acceptance sets the preview flag, and a
                    // decline stamps an end date on the result before upload.
                    AppConstants.REQUEST_SURVEY -> {
                        // save entered credentials only after task complete successfully
                        val lastTask = tasksRepository.lastTask
                        val lastTaskResult = tasksRepository.lastTaskResult
                        lastTask?.let { pendingTask ->
                            when (pendingTask.type) {
                                TaskType.Authentication -> {
                                    enteredPassword = getSubmittedStepAnswer(pendingTask,
                                        lastTaskResult,
                                        "password")
                                    enteredEmail = getSubmittedStepAnswer(pendingTask,
                                        lastTaskResult,
                                        "email")
                                    preferences.email = enteredEmail
                                }

                                TaskType.Consent -> {
                                    lastTaskResult?.stepsAndResults?.filterKeys { it is ConsentReviewStep }?.let {
                                        it.forEach { map ->
                                            if (map.value?.response == true) {
                                                // consent has been accepted, so display preview.
                                                completedConsentIsShowing = true
                                            } else {
                                                // Consent has been declined, so force completion of this task.
                                                lastTaskResult.endDate = Date()
                                            }
                                        }
                                    }
                                }
                                else -> {}
                            }
                        }

                        Log.d(TAG, ">>> handleActivityResult task id ${lastTask?.id?.stringRepresentation()}")
                        uploadTaskResponse(lastTask, lastTaskResult)
                        return
                    }

                    // The consent preview has closed, so the flag is cleared and the list is
                    // reloaded from the repository.
                    AppConstants.REQUEST_COMPLETED_CONSENT -> {
                        completedConsentIsShowing = false
                        refreshTasks()
                    }

                    AppConstants.REQUEST_FORM_ERROR -> {
                        // A missing intent or extra counts as cancel.
                        val error = data?.getIntExtra(AppConstants.EXTRA_ERROR_ACTION, AppConstants.EXTRA_ERROR_CANCEL_ACTION) ?: AppConstants.EXTRA_ERROR_CANCEL_ACTION
                        when (error) {
                            AppConstants.EXTRA_ERROR_RETRY_ACTION -> {
                                hideProgress.postValue(Unit)
                                retrySignUp.postValue(Unit)
                            }

                            AppConstants.EXTRA_ERROR_CANCEL_ACTION -> {
                                // Cancelling after an authentication task runs a non-refresh
                                // fetch, which shows the cached list if one exists; other task
                                // types only hide progress.
                                val lastTask = tasksRepository.lastTask
                                if (lastTask?.type == TaskType.Authentication) {
                                    fetchTasks()
                                } else {
                                    hideProgress.postValue(Unit)
                                }
                            }

                            else -> Log.e(TAG, "Error unexpected action: $error")
                        }
                    }

                    AppConstants.REQUEST_ERROR -> {
                        // A missing extra reads as 0, so anything but an explicit retry is only
                        // logged.
                        val action = data?.getIntExtra(AppConstants.EXTRA_ERROR_ACTION, 0)
                        if (data == null || action != AppConstants.EXTRA_ERROR_RETRY_ACTION) {
                            Log.e(TAG, "Error unexpected action: $action")
                        } else {
                            // The source defaults to the general error. Network load errors
                            // refetch tasks, login errors open login, and any other source uploads
                            // the last task again with its stored result.
                            val error = data.getIntExtra(AppConstants.SERVER_ERROR_SOURCE,
                                AppConstants.SERVER_ERROR_SOURCE_GENERAL_ERROR)
                            if (AppConstants.SERVER_ERROR_SOURCE_NETWORK_LOAD_DATA_ERROR == error) {
                                fetchTasks()
                            } else {
                                if (AppConstants.SERVER_ERROR_SOURCE_NETWORK_LOGIN_ERROR == error) {
                                    // take the user to login.
                                    launchLoginScreen()
                                } else {
                                    val task = tasksRepository.lastTask
                                    task?.let {
                                        if (task.type == TaskType.Authentication) {
                                            uploadTaskResponse(task, tasksRepository.lastTaskResult)
                                        } else {
                                            uploadTaskResponse(task, tasksRepository.lastTaskResult)
                                        }
                                    }
                                }
                            }
                        }
                    }

                    else ->
                        Log.e(TAG, "Error unexpected requestCode: $requestCode")
                }
            }
        }
    }

    /**
     * Storing the task as the repository's last task is what lets the upload collector recognise
     * its events later.
     */
    fun launchTask(task: Task) {
        lastTask = task
        launchTask.postValue(Unit)
        disableWarning.postValue(Unit)
    }

    /**
     * Saves the email answer of the last task to preferences when one can be found, then asks the
     * UI to open login.
     */
    private fun launchLoginScreen() {
        lastTask?.let { task ->
            getSubmittedStepAnswer(task, lastTaskResult, "email")?.let { email ->
                preferences.email = email
            }
        }
        launchLogin.postValue(Unit)
    }

    /**
     * Authentication uploads persist credentials and account data, then open initial
     * configuration. Other uploads either fetch the consent document, when a consent was accepted,
     * or hide progress and force a reload.
     */
    fun onTaskResponseUploaded(uploadResponse: TaskUploadEvent.Completed) {
        Log.d(TAG, ">>> onTaskResponseUploaded completedConsentIsShowing: $completedConsentIsShowing")
        if (uploadResponse.taskType == TaskType.Authentication) {
            updateFingerprintUserCredentials()
            userRepository.getCurrentUser()?.let { user ->
                userRepository.saveAccountData(user)
            }
            launchInitialConfigScreen.postValue(Unit)
        } else {
            if (completedConsentIsShowing) {
                viewModelScope.launch {
                    val response = tasksRepository.fetchConsentDocument(uploadResponse.taskId)
                    when (response) {
                        is AxonResult.Success -> {
                            consentLauncher.postValue(ObjectId(uploadResponse.taskId))
                        }

                        is AxonResult.Error -> {
                            // A kMediaNotReady fault, or an error with no fault, calls this method
                            // again. Because the flag is still set, that starts another document
                            // fetch; any other fault only hides progress.
                            response.fault?.let { fault ->
                                if (fault.code == "kMediaNotReady") {
                                    onTaskResponseUploaded(uploadResponse)
                                } else {
                                    hideProgress.postValue(Unit)
                                }
                            } ?: onTaskResponseUploaded(uploadResponse)
                        }
                    }
                }
            } else {
                hideProgress.postValue(Unit)
                fetchTasks(true)
            }
        }
    }

    /**
     * Branches are tried in order and the first match wins. Fault codes are checked before task
     * types, so a consent task failing with kUnknownHost gets the network upload error, not the
     * general one. An invalid session only clears the upload indicator.
     */
    fun onTaskResponseUploadFailed(response: TaskUploadEvent.Error) {
        showUploadProgress.postValue(false)
        when {
            response.fault?.invalidUserSession() == true -> return
            response.fault?.code == "kUnknownHost" -> {
                hideProgress.postValue(Unit)
                serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_NETWORK_UPLOAD_DATA_ERROR)
            }
            response.fault?.code == "axon.invalidArgument.publicUserExists" || response.fault?.errCode == "axon.invalidArgument.publicUserExists" -> {
                launchLoginScreen()
            }
            response.fault?.code == "kInternalLoginFail" -> {
                serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_NETWORK_LOGIN_ERROR)
            }
            response.taskType == TaskType.Eligibility || response.taskType == TaskType.Consent -> {
                serverError.postValue(AppConstants.SERVER_ERROR_SOURCE_GENERAL_ERROR)
            }
            response.taskType == TaskType.Authentication -> {
                formErrorNotification.postValue(response.fault?.message)
            }
            else -> {
                // Shows the fault's reason when present, otherwise a localized generic retry
                // message.
                response.fault?.reason?.let {
                    message.postValue(response.fault?.reason)
                } ?: kotlin.run {
                    message.postValue(context.getLocalizedString(preferredLocale, R.string.fragment_signup_error_try_again_text))
                }
            }
        }
    }

    /**
     * Surveys and predefined active tasks use the upload indicator; all other task types show the
     * full-screen progress text.
     */
    fun onUploadingTaskResponse(response: TaskUploadEvent) {
        Log.d(TAG, "onUploadingTaskResponse $response")
        when {
            response.taskType == TaskType.Survey || response.taskType == TaskType.PredefinedActiveTask ->
                showUploadProgress.postValue(true)
            else ->
                showProgress(R.string.main_uploading_response)
        }
    }

    /**
     * Get the submitted answer of the step whose `c_account_map` property matches [answerType].
     * @param task The [Task].
     * @param taskResult The [TaskResponse].
     * @param answerType A step type. Used as key of the `c_account_map` property
     */
    private fun getSubmittedStepAnswer(
        task: Task,
        taskResult: TaskResponse?,
        answerType: String
    ): String? {
        // Finds the step whose account map value equals answerType, then scans every result,
        // expanding form responses into their item responses. The first result with that step id
        // is returned as text; the return inside the inline forEach exits the whole method. If no
        // step or result matches, the result is null.
        task.getSteps().forEach { step ->
            step.getExpandedObjectReference().let { expandedStep ->
                expandedStep.stringValueWithPropertyName("c_account_map")?.let { mapValue ->
                    if (mapValue == answerType) {
                        val stepId: String = expandedStep.id.stringRepresentation()
                        taskResult?.stepsAndResults?.values?.forEach {
                            // A form's response lists its items' responses; any other step's is its own.
                            ((it?.response as? List<StepResponse<*>>) ?: listOfNotNull(it)).forEach { result ->
                                if (result.step.id.stringRepresentation() == stepId) {
                                    return result.response.toString()
                                }
                            }
                        }
                    }
                }
            }
        }
        return null
    }

    /**
     * Nothing is saved unless a password was captured, and then the email and the logged-in flag
     * are written along with it.
     */
    private fun updateFingerprintUserCredentials() {
        enteredPassword?.let {
            userRepository.saveEncryptedPassword(it, true)
            preferences.email = enteredEmail
            preferences.wasLoggedIn = true
        }
    }

    fun onClockTick() {
        // Sending notification clock tick to force the viewholders refresh their tick timers.
        clockTick.postValue(Unit)
    }

    /**
     * If a fetch is still running, only the loading text is shown again instead of restarting it;
     * otherwise a cached list is reused when present.
     */
    fun onStart() {
        if (loadingTasksJob?.isActive == true) {
            showProgress(R.string.main_loading_data)
        } else {
            fetchTasks()
        }
    }

    /**
     * Always discards the cache and goes to the repository.
     */
    fun refreshTasks() {
        fetchTasks(true)
    }

    /**
     * Delegates to the repository, so this property and the direct repository reads in
     * handleActivityResult see the same task.
     */
    var lastTask: Task?
        get() = tasksRepository.lastTask
        set(value) {
            tasksRepository.lastTask = value
        }
    val lastTaskResult: TaskResponse?
        get() = tasksRepository.lastTaskResult
    /**
     * Used for every localized string this class posts.
     */
    val preferredLocale: String?
        get() = preferences.preferredLocale

    /**
     * Flattens all cached categories into one list, or returns null before the first load. For
     * example, A:[t1] and B:[t2,t3] give [t1,t2,t3].
     */
    fun getAvailableTasks() = tasks?.values?.flatten()

    companion object {
        const val TAG = "TasksViewModel"
    }

}
