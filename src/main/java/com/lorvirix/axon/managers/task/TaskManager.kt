/*
 * Loads a study's task assignments from the Cortex API, turns them into Task objects, and decides
 * which ones the user sees and which are ready to answer. fetchTasks takes the signed-in route
 * (fetchGroupTasks) or the public-user route (fetchPublicInformation over fetchPublicGroup); both
 * parse the assignment payload into TaskAssignment flow rules and embedded last responses, then
 * attach those responses to tasks by id. The tasks then pass in order through
 * filterTasksByBasicRules, filterTasksByFlowRuleDependencies and filterTasksByScheduleTime, each
 * setting Task.state and carrying a map from task id string to its rule. Afterwards, notifications
 * are scheduled for the ready rules, all of the user's responses are fetched and attached, and
 * tasks with local pending uploads are dropped. fetchTasks writes entityId,
 * entityRequiresPublicAccess and groupId, and the eligibility/consent flag set through the setter
 * changes the schedule check.
 */
package com.lorvirix.axon.managers.task

import androidx.annotation.VisibleForTesting
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.EligibilityTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState
import com.lorvirix.axon.model.task.active.ActiveTask
import com.lorvirix.axon.response.TaskResponse
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

/**
 * Implements UserTaskManager over injected collaborators exposed as read-only fields; the mutable
 * fields below are the only state kept between calls, written by fetchTasks except the
 * eligibility/consent flag, which has its own setter.
 */
internal class TaskManager(
    @JvmField val sessionInfo: AxonSessionInfo,
    @JvmField val apiClient: MdCortex,
    @JvmField val pendingResponseDataSource: PendingResponseDataSource,
    @JvmField val userTaskNotificator: UserNotificationManager,
    @JvmField val cortexUtils: CortexUtils,
    @JvmField val objectFactory: AxonObjectFactory,
    @JvmField val axonUtils2: AxonUtils2
) : UserTaskManager {

    /**
     * Set by fetchTasks to the signed-in user's id, or to an ObjectId built from the public user
     * token when nobody is signed in; null until fetchTasks first runs.
     */
    @JvmField var entityId: ObjectId? = null
    /**
     * True only after fetchTasks took the public-user route; reset to false whenever it takes the
     * signed-in route.
     */
    @JvmField var entityRequiresPublicAccess = false
    /**
     * Set by fetchTasks to the group of the first basic-filtered rule that has one, or null if
     * none has; left unchanged when the basic filter leaves no tasks or the fetch fails.
     */
    @JvmField var groupId: ObjectId? = null
    /**
     * Read by validateTaskScheduleTypeIsOnDate: when true, an eligibility or consent task whose
     * last response did not succeed counts as ready whatever its schedule.
     */
    @JvmField var includeNonSucceededEligibilityAndConsentTasksInResults = false


    /**
     * Attaches to each task every response whose task id string matches exactly (case-sensitive,
     * unlike setTasksLastResponse); a task with no match gets an empty list. Mutates and returns
     * the same list, costing tasks × responses comparisons.
     */
    private fun fillTaskWithAllTaskResponses(
        currentUserTasks: List<Task>,
        allTasksResponses: List<TaskResponse>
    ): List<Task> {
        for (currentTask in currentUserTasks) {
            val taskAllResponses: MutableList<TaskResponse> = mutableListOf()
            for (taskResponse in allTasksResponses) {
                if (currentTask.id.stringRepresentation() == taskResponse.task?.id?.stringRepresentation()) {
                    taskAllResponses.add(taskResponse)
                }
            }
            currentTask.taskResponses = taskAllResponses
        }

        return currentUserTasks
    }

    /**
     * Keeps tasks with no rule and tasks whose rule dates cover today; the rest are marked
     * TaskStateNotReady and left out of the returned list, while the Task objects keep that state.
     */
    private fun filterTaskByValidFlowRuleDate(
        tasks: List<Task>,
        rulesByTaskId: Map<String, TaskAssignment>
    ): List<Task> {
        val tasksWithValidFlowRule = mutableListOf<Task>()

        for (task in tasks) {
            val rule = rulesByTaskId[task.id.stringRepresentation()]
            if (rule == null) {
                tasksWithValidFlowRule.add(task)
            } else {
                // The check uses local midnight and the start's day, so a rule starting at 09:00
                // today is valid today, and one ending at 08:00 today is still valid for the whole day.
                val currentDate = getDateWithoutHours(Date())
                if (isFlowRuleValidAtDate(rule, currentDate)) {
                    tasksWithValidFlowRule.add(task)
                } else {
                    task.state = TaskState.TaskStateNotReady
                }
            }
        }

        return tasksWithValidFlowRule
    }

    /**
     * Keeps tasks whose rule has no dependencies as they are, then appends those whose every
     * dependency rule passes, so dependent tasks move to the end of the result. Each task passed
     * in must have an entry in flowRulesByTask; the !! throws NullPointerException otherwise.
     */
    private fun filterTasksByFlowRuleDependencies(
        tasks: List<Task>,
        flowRulesByTask: Map<String, TaskAssignment>
    ): FilteringResult {
        val newTasks = mutableListOf<Task>()
        val newFlowRules = mutableMapOf<String, TaskAssignment>()
        val tasksWithDependencies = mutableListOf<Task>()
        val tasksFlowRules = mutableMapOf<String, TaskAssignment>()

        for (task in tasks) {
            val taskFlowRule = flowRulesByTask[task.id.stringRepresentation()]!!
            if (taskFlowRule.hasFlowRules()) {
                tasksWithDependencies.add(task)
                tasksFlowRules[task.id.stringRepresentation()] = taskFlowRule
            } else {
                newTasks.add(task)
                newFlowRules[task.id.stringRepresentation()] = taskFlowRule
            }
        }
        for (task in tasksWithDependencies) {
            val taskRule = tasksFlowRules[task.id.stringRepresentation()]!!
            // Dependencies are looked up in the full input list, so a task can pass on a
            // dependency that itself fails this filter.
            if (validateIfDependantTaskResponsesAreCompleted(taskRule.rules, tasks)) {
                newTasks.add(task)
                newFlowRules[task.id.stringRepresentation()] = taskRule
            } else {
                task.state = TaskState.TaskStateNotReady
            }
        }
        return FilteringResult(tasks = newTasks, flowRulesByTask = newFlowRules)
    }

    /**
     * Unlike the other filters, this returns the whole input list; it only sets each task's state
     * and keeps in the map the rules of ready tasks. For example, a daily task with scheduleValue
     * 1 answered an hour ago stays in the list as TaskStateNotReady and its rule is left out of
     * the map.
     */
    private fun filterTasksByScheduleTime(
        tasks: List<Task>,
        flowRulesByTask: Map<String, TaskAssignment>
    ): FilteringResult {
        val newFlowRules = hashMapOf<String, TaskAssignment>()

        val tasksNeedingValidation = mutableListOf<Task>()
        val tasksFlowRules = hashMapOf<String, TaskAssignment>()

        for (task in tasks) {
            val taskRule = flowRulesByTask[task.id.stringRepresentation()]!!
            if (flowRuleScheduleTypeNeedsValidation(taskRule)) {
                tasksNeedingValidation.add(task)
                tasksFlowRules[task.id.stringRepresentation()] = taskRule
            } else {
                // Schedules that need no validation (see flowRuleScheduleTypeNeedsValidation) make
                // the task ready at once.
                task.state = TaskState.TaskStateReady
                newFlowRules[task.id.stringRepresentation()] = taskRule
            }
        }
        for (task in tasksNeedingValidation) {
            val taskRule = tasksFlowRules[task.id.stringRepresentation()]!!
            if (validateTaskScheduleTypeIsOnDate(task, taskRule)) {
                task.state = TaskState.TaskStateReady
                newFlowRules[task.id.stringRepresentation()] = taskRule
            } else {
                task.state = TaskState.TaskStateNotReady
            }
        }
        return FilteringResult(tasks = tasks, flowRulesByTask = newFlowRules)
    }

    /**
     * Keeps every ActiveTask and any other task with at least one expanded step whose c_disabled
     * is false; tasks with no steps, or only unexpanded or disabled ones, are dropped.
     */
    private fun filterTasksWithNoSteps(tasks: List<Task>): List<Task> {
        val filteredTasks = mutableListOf<Task>()
        for (task in tasks) {
            if (task is ActiveTask) {
                filteredTasks.add(task)
                continue
            }
            for (reference in task.steps) {
                if (reference.isExpanded) {
                    val expandedJsonObject = reference.expandedObjectReference
                    val disabled = expandedJsonObject.booleanValueWithPropertyName("c_disabled")
                    if (!disabled) {
                        // add the parent to signal the task has at least one valid step
                        filteredTasks.add(task)
                        break
                    }
                }
            }
        }

        return filteredTasks
    }

    /**
     * Returns a Calendar in the default time zone set to local midnight of the given date's day.
     */
    private fun getDateCalendarWithoutHours(date: Date): Calendar {
        val calendar = Calendar.getInstance()
        calendar.time = date
        calendar.set(Calendar.HOUR_OF_DAY, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        return calendar
    }

    private fun getDateWithoutHours(date: Date): Date {
        return getDateCalendarWithoutHours(date).time
    }

    /**
     * Maps a task id string to the rule that names that task; rules for tasks not in the list are
     * ignored, and when several rules name the same task the last one wins. Empty input on either
     * side gives an empty map.
     */
    private fun getRulesByTaskId(
        tasks: List<Task>,
        rules: List<TaskAssignment>
    ): MutableMap<String, TaskAssignment> {
        val rulesByTaskId = mutableMapOf<String, TaskAssignment>()

        if (rules.isNotEmpty() && tasks.isNotEmpty()) {
            for (rule in rules) {
                val task = tasks.find { task ->
                    task.id.stringRepresentation() == rule.task?.id?.stringRepresentation()
                }
                task?.let {
                    rulesByTaskId[it.id.stringRepresentation()] = rule
                }
            }
        }

        return rulesByTaskId
    }

    /**
     * Builds one Task per assignment whose task reference is expanded and skips the rest, so two
     * assignments for the same task yield two Task objects. Window start and end are copied only
     * when the rule's flag is true; the schedule type is always copied, and the pending-upload
     * filters read it from the Task.
     */
    private fun getTasksFromTaskFlowRule(taskFlowRules: List<TaskAssignment>): List<Task> {
        if (taskFlowRules.isEmpty()) {
            return listOf()
        }

        val tasks = mutableListOf<Task>()
        for (taskFlowRule in taskFlowRules) {
            taskFlowRule.task?.expandedObjectReference?.let {
                val task = objectFactory.createTask(instance = it)
                val useTimeWindow = taskFlowRule.useTimeWindow
                useTimeWindow?.let { timeWindow ->
                    task.useTimeWindow = timeWindow
                    if (timeWindow) {
                        taskFlowRule.timeWindowStart?.let { timeWindowStart ->
                            task.timeWindowStart = timeWindowStart
                        }
                        taskFlowRule.timeWindowEnd?.let { timeWindowEnd ->
                            task.timeWindowEnd = timeWindowEnd
                        }
                    }
                }
                task.scheduleType = taskFlowRule.schedule

                tasks.add(task)
            }
        }
        return tasks
    }

    /**
     * A rule with neither date is valid. The start is cut to midnight but the end is not, so with
     * date at midnight today an end of yesterday 23:00 fails, while any end from midnight today on
     * passes.
     */
    private fun isFlowRuleValidAtDate(flowRule: TaskAssignment, date: Date): Boolean {
        val startDate = flowRule.startDate
        val endDate = flowRule.endDate

        if (startDate != null || endDate != null) {
            var isBeforeStart = false
            var isAfterEnd = false

            startDate?.let {
                isBeforeStart = date.before(getDateWithoutHours(it))
            }

            endDate?.let {
                isAfterEnd = date.after(it)
            }

            return !isBeforeStart && !isAfterEnd
        }

        return true
    }

    /**
     * Copies isCompleted from each task's last response; tasks without one keep their current
     * value.
     */
    private fun loadCompletedTaskResponses(tasks: List<Task>) {
        for (task in tasks) {
            task.taskLastResponse?.let {
                val completed = it.isCompleted
                task.isCompleted = completed
            }
        }
    }

    private fun parseResponseIntoJsonObject(response: okhttp3.Response): JsonObject? {
        return axonUtils2.getJSonObjectFromResponseBody(response = response)
    }

    /**
     * Reads the c_group_task object of every element in the response's data array; a null object
     * or a missing array gives an empty list.
     */
    private fun parseTasksIntoListOfObjectInstance(responseAsJsonObject: JsonObject?): List<ObjectInstance> {
        val tasksArrayInstances = mutableListOf<ObjectInstance>()
        val data: JsonArray? = responseAsJsonObject?.getAsJsonArray("data")
        if (data != null) {
            for (taskAssignment: JsonElement in data) {
                val taskAsJsonObject: JsonObject =
                    taskAssignment.asJsonObject.getAsJsonObject("c_group_task")
                tasksArrayInstances.add(axonUtils2.getObjectInstanceFromJsonObject(jsonObject = taskAsJsonObject))
            }
        }
        return tasksArrayInstances
    }

    /**
     * Collects the last_response object of each data element that has a non-null one, so the
     * result can be shorter than the assignment list and is matched back to tasks by id, not by
     * position.
     */
    private fun parseTasksResponseIntoListOfObjectInstance(responseAsJsonObject: JsonObject?): List<ObjectInstance> {
        val tasksResponseArrayInstances = mutableListOf<ObjectInstance>()
        val data: JsonArray? = responseAsJsonObject?.getAsJsonArray("data")
        if (data != null) {
            for (taskAssignment in data) {
                if (taskAssignment?.asJsonObject?.get("last_response") != null && taskAssignment?.asJsonObject?.get(
                        "last_response"
                    )?.isJsonNull == false
                ) {
                    val taskResponseAsJsonObject: JsonObject? =
                        taskAssignment?.asJsonObject?.getAsJsonObject("last_response")
                    tasksResponseArrayInstances.add(
                        axonUtils2.getObjectInstanceFromJsonObject(
                            jsonObject = taskResponseAsJsonObject
                        )
                    )
                }
            }
        }
        return tasksResponseArrayInstances
    }

    private fun parseUserTasksResponsesIntoListOfObjectInstance(response: okhttp3.Response): List<ObjectInstance> {
        return axonUtils2.getObjectInstanceListFromResponseBody(response = response)
    }

    /**
     * Sets each task's last response to the response whose task id matches ignoring case; if
     * several match, the last one in the list wins. Mutates and returns the same list, also when
     * either list is empty.
     */
    private fun setTasksLastResponse(
        tasks: List<Task>,
        tasksResponse: List<TaskResponse>
    ): List<Task> {
        if (tasks.isNotEmpty() && tasksResponse.isNotEmpty()) {
            for (task in tasks) {
                for (taskResponse in tasksResponse) {
                    if (task.id.stringRepresentation().equals(
                            taskResponse.task?.id?.stringRepresentation(), ignoreCase = true
                        )
                    ) {
                        task.taskLastResponse =
                            taskResponse
                    }
                }
            }
            return tasks
        }

        return tasks
    }

    /**
     * Returns true only if every flow rule passes, stopping at the first that fails; an empty rule
     * list passes. The dependency is found by ObjectId equality, and a dependency absent from the
     * list behaves like one with no last response.
     */
    private fun validateIfDependantTaskResponsesAreCompleted(
        flowRules: List<TaskAssignment.FlowRule>,
        tasks: List<Task>
    ): Boolean {
        for (taskFlowRule in flowRules) {
            val taskDependency = tasks.find { it.id == taskFlowRule.dependency?.id }
            var canCompleteDependency = false
            when (TaskAssignment.typeFromString(taskFlowRule.type)) {
                // Passes only when the dependency has no last response at all.
                TaskAssignment.FlowRuleType.FlowRuleTypePartialComplete -> {
                    val response = taskDependency?.taskLastResponse
                    if (response == null) {
                        canCompleteDependency = true
                    }
                }
                TaskAssignment.FlowRuleType.FlowRuleTypeCompletionSuccess -> {
                    val response = taskDependency?.taskLastResponse
                    if (response != null && response.isCompleted && response.isSuccess) {
                        canCompleteDependency = true
                    }
                }
                TaskAssignment.FlowRuleType.FlowRuleTypeCompletionFailure -> {
                    val response = taskDependency?.taskLastResponse
                    if (response != null && response.isCompleted && !response.isSuccess) {
                        canCompleteDependency = true
                    }
                }
                // An undefined rule type never blocks the task.
                TaskAssignment.FlowRuleType.FlowRuleTypeNotDefined -> {
                    canCompleteDependency = true
                }
            }
            if (!canCompleteDependency) {
                return canCompleteDependency
            }
        }

        return true
    }

    /**
     * A task never answered, or whose last response has no update time, is ready. Otherwise it is
     * ready when the simple check passes or when enough time has passed since the last update
     * under the schedule, with a missing scheduleValue taken as 0. A one-time task with a response
     * stays not ready unless it is an unsucceeded eligibility or consent task with the flag on,
     * since the scheduling check returns false for one-time.
     */
    private fun validateTaskScheduleTypeIsOnDate(
        task: Task,
        flowRule: TaskAssignment
    ): Boolean {
        if (task.taskLastResponse?.lastUpdatedTime == null) {
            return true
        }

        var isReady = checkIfTaskIsAvailableAtGivenTimeBasedOnSimpleScheduleTypeAndTaskType(
            task,
            task.taskLastResponse!!,
            flowRule,
            includeNonSucceededEligibilityAndConsentTasksInResults
        )

        if (!isReady) {
            val lastTaskResponseTime =
                task.taskLastResponse?.lastUpdatedTime
            val timeToCompare = Date()
            isReady = checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRule(
                taskResponseTime = lastTaskResponseTime!!,
                timeToCompare = timeToCompare,
                scheduleType = flowRule.schedule,
                scheduleNumber = flowRule.scheduleValue ?: 0
            )
        }

        return isReady
    }


    /**
     * Decides whether a task answered at taskResponseTime may be answered again at timeToCompare.
     * Hour and Day compare elapsed whole hours, truncated toward zero, with scheduleNumber; the
     * calendar types ignore scheduleNumber and compare days cut to local midnight. Any other
     * schedule type returns false.
     */
    @VisibleForTesting
    fun checkIfTaskIsAvailableAtGivenTimeBasedOnSchedulingRule(
        taskResponseTime: Date,
        timeToCompare: Date,
        scheduleType: TaskAssignment.TaskScheduleType,
        scheduleNumber: Number
    ): Boolean {
        val differenceMilliSeconds = timeToCompare.time - taskResponseTime.time
        // For Hour with scheduleNumber 3: answered 10:00 and checked 12:59 gives 2 hours, not
        // ready; at 13:00 it gives 3, ready. Day with 1 needs 24 hours, so Monday 22:00 to Tuesday
        // 21:00 (23 hours) is not ready.
        val differenceHours = TimeUnit.MILLISECONDS.toHours(differenceMilliSeconds)

        val comparisonCalendar = getDateCalendarWithoutHours(timeToCompare)
        // The extra millisecond lets the strict after() below pass when the comparison day equals
        // the target day, so readiness starts at the target midnight itself.
        comparisonCalendar.add(Calendar.MILLISECOND,1)
        val taskResponseTimeCalendar = getDateCalendarWithoutHours(taskResponseTime)

        return when (scheduleType) {
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeHour -> {
                !(differenceHours < scheduleNumber.toInt())
            }
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeDay -> {
                !(differenceHours < (scheduleNumber.toInt() * 24))
            }
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarDay -> {
                // Ready from the calendar day after the response: answered Monday 23:50 and
                // checked Tuesday 00:05 compares Tuesday 00:00:00.001 with Tuesday 00:00, so
                // ready.
                taskResponseTimeCalendar.add(Calendar.DAY_OF_MONTH, 1)
                comparisonCalendar.time.after(taskResponseTimeCalendar.time)
            }
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarWeek -> {
                // Moves a week ahead and back to the locale's first day of that week, so readiness
                // starts at the beginning of the next week: with Sunday first, a Wednesday
                // response makes the task ready from the following Sunday.
                taskResponseTimeCalendar.add(Calendar.WEEK_OF_MONTH, 1)
                taskResponseTimeCalendar.set(Calendar.DAY_OF_WEEK, taskResponseTimeCalendar.firstDayOfWeek)
                comparisonCalendar.time.after(taskResponseTimeCalendar.time)
            }
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarMonth -> {
                // Moves to the first day of the next month; a response on 31 January becomes 1
                // February, because add clamps to the month's last day before day 1 is set.
                taskResponseTimeCalendar.add(Calendar.MONTH, 1)
                taskResponseTimeCalendar.set(Calendar.DAY_OF_MONTH, 1)
                comparisonCalendar.time.after(taskResponseTimeCalendar.time)
            }
            else -> false
        }
    }

    /**
     * Ready when the rule is always-available, or when the task is an eligibility or consent task
     * whose response did not succeed and the passed flag is true; && binds tighter than ||, so the
     * always-available case ignores task type and flag. The parameter shadows the field of the
     * same name.
     */
    @VisibleForTesting
    fun checkIfTaskIsAvailableAtGivenTimeBasedOnSimpleScheduleTypeAndTaskType(
        task: Task,
        response: TaskResponse,
        scheduleRule: TaskAssignment,
        includeNonSucceededEligibilityAndConsentTasksInResults: Boolean
    ): Boolean {
        var taskIsReady = false
        if ((scheduleRule.schedule == TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable) || (task is EligibilityTask || task is ConsentTask) && !response.isSuccess && includeNonSucceededEligibilityAndConsentTasksInResults) {
            taskIsReady = true
        }
        return taskIsReady
    }

    /**
     * Signed-in route: requests task_assignments filtered by study id, adding c_pin when the
     * session has a pin. The same JSON is read twice, once for assignments and once for their
     * embedded last responses, then tasks are built and given their last response. A
     * JsonParseException becomes an Error with its fault, and the !! throws if the client returns
     * null.
     */
    override suspend fun fetchGroupTasks(): AxonResult<FetchTasksResponse> {
        val route = cortexUtils.routeFromComponents("routes", "task_assignments")
        val parameters = APIParameterFactory.parametersWithCustomParameters(
            "c_study",
            sessionInfo.studyId
        )

        val userPin = sessionInfo.userPin
        if (!userPin.isNullOrEmpty()) {
            parameters.addParameters(
                APIParameterFactory.parametersWithCustomParameters(
                    "c_pin",
                    userPin
                )
            )
        }

        return when (val responseData = apiClient.get(route, parameters)!!) {
            is CortexResult.Error -> AxonResult.Error(fault = responseData.fault)
            is CortexResult.Success -> {
                try {
                    //parse responses from MDCortex into the corresponding Task Models
                    val responseAsJsonObject =
                        parseResponseIntoJsonObject(responseData.data)
                    val receivedTasksAsObjectInstances =
                        parseTasksIntoListOfObjectInstance(responseAsJsonObject)
                    val receivedTasksResponseAsObjectInstances =
                        parseTasksResponseIntoListOfObjectInstance(responseAsJsonObject)
                    val taskAssignments: List<TaskAssignment> = objectFactory.createInstances(
                        TaskAssignment::class.java,
                        receivedTasksAsObjectInstances
                    )
                    val taskResponses: List<TaskResponse> = objectFactory.createInstances(
                        TaskResponse::class.java,
                        receivedTasksResponseAsObjectInstances
                    )
                    val tasks = getTasksFromTaskFlowRule(taskFlowRules = taskAssignments)
                    val tasksWithLastResponses =
                        setTasksLastResponse(tasks = tasks, tasksResponse = taskResponses)
                    AxonResult.Success(
                        data = FetchTasksResponse(
                            tasks = tasksWithLastResponses,
                            flowRules = taskAssignments
                        )
                    )
                } catch (error: JsonParseException) {
                    AxonResult.Error(fault = error.fault!!)
                }
            }
        }
    }

    /**
     * Public route: the same request as fetchGroupTasks plus c_public_user when a public token
     * exists, with the pin sent as token; returns the raw HTTP response for fetchPublicInformation
     * to parse.
     */
    suspend fun fetchPublicGroup(): AxonResult<okhttp3.Response> {
        val route = cortexUtils.routeFromComponents("routes", "task_assignments")
        val publicUserToken = sessionInfo.publicUserToken
        val userPin = sessionInfo.userPin

        val parameters = APIParameterFactory.parametersWithCustomParameters(
            "c_study",
            sessionInfo.studyId
        )

        if (publicUserToken?.isNotEmpty() == true) {
            parameters.addParameters(
                APIParameterFactory.parametersWithCustomParameters(
                    "c_public_user",
                    publicUserToken
                )
            )
        }


        if (userPin?.isNotEmpty() == true) {
            parameters.addParameters(
                APIParameterFactory.parametersWithCustomParameters(
                    "token",
                    userPin
                )
            )
        }

        return when (val responseData = apiClient.get(route, parameters)!!) {
            is CortexResult.Error -> AxonResult.Error(fault = responseData.fault)
            is CortexResult.Success -> {
                try {
                    AxonResult.Success(data = responseData.data)
                } catch (error: JsonParseException) {
                    AxonResult.Error(fault = error.fault)
                }
            }
        }
    }

    /**
     * Parses like fetchGroupTasks but outside a try, so a JsonParseException reaches the caller.
     * It also stores the first assignment's group id in sessionInfo.currentGroupId, which becomes
     * null if that assignment has no group.
     */
    override suspend fun fetchPublicInformation(): AxonResult<FetchTasksResponse> {
        return when (val fetchedTasks = fetchPublicGroup()) {
            is AxonResult.Error -> AxonResult.Error(fault = fetchedTasks.fault)
            is AxonResult.Success -> {
                //parse responses from MDCortex into the corresponding Task Models
                val responseAsJsonObject =
                    parseResponseIntoJsonObject(fetchedTasks.data)
                val receivedTasksAsObjectInstances =
                    parseTasksIntoListOfObjectInstance(responseAsJsonObject)
                val receivedTasksResponseAsObjectInstances =
                    parseTasksResponseIntoListOfObjectInstance(responseAsJsonObject)
                val taskAssignments: List<TaskAssignment> = objectFactory.createInstances(
                    TaskAssignment::class.java,
                    receivedTasksAsObjectInstances
                )
                val taskResponses: List<TaskResponse> = objectFactory.createInstances(
                    TaskResponse::class.java,
                    receivedTasksResponseAsObjectInstances
                )
                if (taskAssignments.isNotEmpty()) {
                    sessionInfo.currentGroupId =
                        taskAssignments.first()?.group?.id?.stringRepresentation()
                }

                val tasks = getTasksFromTaskFlowRule(taskFlowRules = taskAssignments)
                val tasksWithLastResponses =
                    setTasksLastResponse(tasks = tasks, tasksResponse = taskResponses)
                AxonResult.Success(
                    data = FetchTasksResponse(
                        tasks = tasksWithLastResponses,
                        flowRules = taskAssignments
                    )
                )
            }
        }
    }

    /**
     * Runs the whole fetch and filter pipeline, throwing RuntimeException when there is neither a
     * signed-in user nor a public user token. A task in the result may still be TaskStateNotReady,
     * because the schedule filter keeps such tasks in its list.
     */
    override suspend fun fetchTasks(): AxonResult<List<Task>> {
        val filteringResultsResponse: AxonResult<FilteringResult>

        val currentUser = apiClient.currentUser
        val publicUserToken = sessionInfo.publicUserToken

        val fetchResults = when {
            currentUser != null -> {
                entityRequiresPublicAccess = false
                entityId = currentUser.id
                fetchGroupTasks()
            }
            else -> {
                publicUserToken ?: throw RuntimeException("Trying to get tasks without a public user or an account")
                entityId = ObjectId(publicUserToken)
                entityRequiresPublicAccess = true
                fetchPublicInformation()
            }
        }

        filteringResultsResponse =
            when (fetchResults) {
                is AxonResult.Error -> AxonResult.Error(fetchResults.fault)
                is AxonResult.Success -> {
                    // Runs before filtering so the Task objects carry isCompleted from their last
                    // response; the success branch below runs it again on the filtered list.
                    loadCompletedTaskResponses(tasks = fetchResults.data.tasks)
                    val allTasks = fetchResults.data.tasks
                    val allFlowRules = fetchResults.data.flowRules

                    val filterTasksByBasicRulesResult =
                        filterTasksByBasicRules(tasks = allTasks, flowRules = allFlowRules)
                    if (filterTasksByBasicRulesResult.tasks.isNotEmpty()) {
                        // The map is a HashMap, so when rules name different groups the one taken
                        // follows hash order, not task order.
                        groupId =
                            filterTasksByBasicRulesResult.flowRulesByTask.values.firstOrNull { it.group != null }?.group?.id
                        // Filter Task By Rules Dependencies
                        val filterTasksByFlowRuleDependenciesResult = filterTasksByFlowRuleDependencies(tasks = filterTasksByBasicRulesResult.tasks, flowRulesByTask = filterTasksByBasicRulesResult.flowRulesByTask)
                        // When dependencies leave no tasks, the schedule filter is skipped and the
                        // empty result goes on to the steps below.
                        if (filterTasksByFlowRuleDependenciesResult.tasks.isEmpty()) {
                            AxonResult.Success(FilteringResult(tasks = filterTasksByFlowRuleDependenciesResult.tasks, flowRulesByTask = filterTasksByFlowRuleDependenciesResult.flowRulesByTask))
                        } else {

                            // filter Task By Schedule Times
                            val filterTasksByScheduleTimeResult = filterTasksByScheduleTime(tasks = filterTasksByFlowRuleDependenciesResult.tasks, flowRulesByTask = filterTasksByFlowRuleDependenciesResult.flowRulesByTask)

                            AxonResult.Success(
                                FilteringResult(
                                    tasks = filterTasksByScheduleTimeResult.tasks,
                                    flowRulesByTask = filterTasksByScheduleTimeResult.flowRulesByTask
                                )
                            )
                        }
                    } else {
                        AxonResult.Success(
                            FilteringResult(
                                tasks = filterTasksByBasicRulesResult.tasks,
                                flowRulesByTask = filterTasksByBasicRulesResult.flowRulesByTask
                            )
                        )
                    }
                }
            }

        when (filteringResultsResponse) {
            is AxonResult.Error -> return AxonResult.Error(fault = filteringResultsResponse.fault)
            is AxonResult.Success -> {
                loadCompletedTaskResponses(tasks = filteringResultsResponse.data.tasks)
                // Only the rules of tasks judged ready reach the notification scheduler, since the
                // schedule filter leaves out the rules of not-ready tasks.
                userTaskNotificator.scheduleNotifications(filteringResultsResponse.data.flowRulesByTask)
                val allTasksWithPendingResponses = filteringResultsResponse.data.tasks

                //Load All users tasks responses
                val loadUserTasksAllResponsesResult =
                    loadUserTasksAllResponses(allTasksWithPendingResponses)

                when (loadUserTasksAllResponsesResult) {
                    is AxonResult.Error -> return AxonResult.Error(fault = loadUserTasksAllResponsesResult.fault)

                    is AxonResult.Success -> {
                        // The pending-upload check repeats after the network calls, reading local
                        // storage again; always-available tasks are never removed.
                        val allTasksWithAllResponsesResult =
                            loadUserTasksAllResponsesResult.data.filter {
                                // look into local storage if task has a response id available in spooler
                                // then remove it from tasks list
                                !(it.scheduleType != TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable && hasPendingUpload(taskId = it.id.stringRepresentation()))
                            }
                        return AxonResult.Success(allTasksWithAllResponsesResult)
                    }
                }
            }
        }
    }

    /**
     * First filter stage: drops tasks with no enabled steps, tasks with an upload pending in local
     * storage unless always-available, and tasks whose rule dates exclude today. The returned map
     * holds rules only for tasks that have one, so a surviving task without a rule is in the list
     * but not in the map.
     */
    suspend fun filterTasksByBasicRules(
        tasks: List<Task>,
        flowRules: List<TaskAssignment>
    ): FilteringResult {

        // filter out tasks with no enabled steps
        var filteredTasks = filterTasksWithNoSteps(tasks = tasks)
        if (filteredTasks.isEmpty()) {
            return FilteringResult(
                tasks = mutableListOf(),
                flowRulesByTask = mutableMapOf()
            )
        }

        // Built before the pending-upload filter; only the rules of tasks that survive are copied
        // into the result below.
        val rulesByTaskId = getRulesByTaskId(tasks = filteredTasks, rules = flowRules)

        filteredTasks = filteredTasks.filter {
            // look into local storage if task has a response id available in spooler
            // then remove it from tasks list
            !(it.scheduleType != TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable && hasPendingUpload(taskId = it.id.stringRepresentation()))
        }

        // filter tasks by the validity dates of their flow rules
        filteredTasks = filterTaskByValidFlowRuleDate(tasks = filteredTasks, rulesByTaskId = rulesByTaskId)
        val newFlowRulesByTask: MutableMap<String, TaskAssignment> = hashMapOf()
        for (task in filteredTasks) {
            val flowRule = rulesByTaskId[task.id.stringRepresentation()]
            flowRule?.let {
                newFlowRulesByTask[task.id.stringRepresentation()] = it
            }
        }

        return FilteringResult(
            tasks = filteredTasks,
            flowRulesByTask = newFlowRulesByTask
        )
    }

    /**
     * No validation for undefined or always-available schedules, always for one-time ones; the
     * recurring types need it only with a scheduleValue above 0, so a daily rule whose
     * scheduleValue is null or 0 makes the task ready whenever it passes the earlier filters. Any
     * other schedule value keeps the default true.
     */
    @VisibleForTesting
    fun flowRuleScheduleTypeNeedsValidation(flowRule: TaskAssignment): Boolean {
        var validationNeeded = true

        when (flowRule.schedule) {
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeNotDefined, TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeAlwaysAvailable -> {
                return false
            }

            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeOneTime -> {
                return true
            }

            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeHour,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeDay,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarDay,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarWeek,
            TaskAssignment.TaskScheduleType.TaskFlowScheduleTypeCalendarMonth
            -> {
                validationNeeded = (flowRule.scheduleValue?.toInt() ?: 0) > 0
            }
        }

        return validationNeeded
    }

    /**
     * Loads the whole pending-response store on every call and compares task ids ignoring case;
     * the filters call it once per task.
     */
    suspend fun hasPendingUpload(taskId: String): Boolean {
        return this.pendingResponseDataSource.getAll().any {
            it.taskId.equals(taskId, ignoreCase = true)
        }
    }

    override fun includesNonSucceededEligibilityAndConsentTasksInResults(): Boolean {
        return includeNonSucceededEligibilityAndConsentTasksInResults
    }

    /**
     * Fetches every response of the user from c_public_users/{id}/c_task_responses and attaches
     * them to the given tasks. The id is the signed-in user's public user id when non-empty, else
     * the session's public token, else an empty string. A JsonParseException becomes an Error.
     */
    suspend fun loadUserTasksAllResponses(userTasks: List<Task>): AxonResult<List<Task>> {
        val currentUser = apiClient.currentUser
        val publicUser: String =
            (if (currentUser?.getPublicUserId()?.isNotEmpty() == true) currentUser.getPublicUserId() else sessionInfo.publicUserToken)
                ?: ""

        val route = cortexUtils.routeFromComponents("routes", "c_public_users", publicUser,"c_task_responses")

        return when (val tasksResult = apiClient.get(route, null)!!) {
            is CortexResult.Error -> {
                AxonResult.Error(fault = tasksResult.fault)
            }

            is CortexResult.Success -> {
                try {
                    val allTasksResponseAsObjectInstances =
                        parseUserTasksResponsesIntoListOfObjectInstance(tasksResult.data)
                    val allTaskResponses: List<TaskResponse> = objectFactory.createInstances(
                        TaskResponse::class.java,
                        allTasksResponseAsObjectInstances
                    )

                    val currentUserTasksAllResponses =
                        fillTaskWithAllTaskResponses(
                            currentUserTasks = userTasks,
                            allTasksResponses = allTaskResponses
                        )
                    AxonResult.Success(data = currentUserTasksAllResponses)
                } catch (error: JsonParseException) {
                    AxonResult.Error(fault = error.fault)
                }
            }
        }
    }

    /**
     * Takes effect in the schedule check of the next fetchTasks call.
     */
    override fun setIncludeNonSucceededEligibilityAndConsentTasksInResults(value: Boolean) {
        this.includeNonSucceededEligibilityAndConsentTasksInResults = value
    }
}
