/*
 * Runs the managers' jobs through Koin-resolved objects against the server rule's seeded study.
 * Each test first initialises the SDK. Tests change the server's stored JSON objects in place,
 * then act through UserTaskManager, TaskExecutionCoordinator, ResponseUploader,
 * PendingResponseDelegate, AssetDownloader and the branch and date evaluators. The coordinator
 * must be initialised with a task before any step is read. The helpers that answer the check-in or
 * queue a response rely on its step order: took_medication first, then doses when the answer is
 * yes, or comments when it is no. Suspending calls are run to completion through await.
 */
package com.lorvirix.axon.managers

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.branch.Branch
import com.lorvirix.axon.managers.branch.BranchCondition
import com.lorvirix.axon.managers.branch.BranchEvaluator
import com.lorvirix.axon.managers.branch.ConditionOperator
import com.lorvirix.axon.managers.branch.SelectorCondition
import com.lorvirix.axon.managers.branch.dateevaluation.DateStepEvaluationDelegate
import com.lorvirix.axon.managers.notification.NotificationAlarm
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.PendingResponseDelegate
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.BooleanStepResponse
import com.lorvirix.axon.managers.taskrunner.NumberStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponseController
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.TaskExecutionCoordinator
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskState
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.AxonRule
import com.lorvirix.testutil.await
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * The managers' jobs (tasks, reminders, task runner, responses, assets) through MdAxon and the
 * managers as axonModule wires them, against the server stand-in, as a public user.
 */
@RunWith(RobolectricTestRunner::class)
class ManagersJobsTest {

    /**
     * The rule loads the cortex, axon and task-execution modules, so each get below resolves from
     * that one graph.
     */
    @get:Rule
    val rule = AxonRule(cortexModule, axonModule, taskExecutionModule)

    /**
     * A reified shortcut, so the tests can write get<Type>() against the rule's Koin graph.
     */
    private inline fun <reified T : Any> get(): T = rule.get()

    /**
     * The application context is read fresh on each access, not kept in a field.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // Runs before each test, so fetches and uploads start from an SDK that is already
        // initialised.
        rule.initAxon(addPublicUser = false)
    }

    /**
     * The cast throws if the fetch returns anything but Success, so a failed fetch fails the test
     * here.
     */
    private fun fetchTasks(): List<Task> =
        (await { get<UserTaskManager>().fetchTasks() } as AxonResult.Success).data

    /**
     * Returns the server's stored object itself, so properties set on it are what later fetches
     * see, as the tests below rely on.
     */
    private fun assignment(id: String): JsonObject =
        rule.server.findById(rule.server.objects("c_group_tasks"), id)!!

    /** Runs the daily check-in answering yes and 2 doses, and uploads the response. */
    private fun completeCheckIn(task: Task): TaskUploadEvent {
        // The coordinator comes from Koin, so the uploads below use the same Koin graph.
        val coordinator = get<TaskExecutionCoordinator>()
        coordinator.initialize(task)
        var step = coordinator.getFirstStep()!!
        coordinator.saveStepResponse(BooleanStepResponse(step, true))
        step = coordinator.getNextStep()!!
        assertEquals("doses", step.name)
        coordinator.saveStepResponse(NumberStepResponse(step, 2))
        // Every later step gets a response made by the coordinator, unless a response is already
        // saved under that step's id. The loop ends when getNextStep returns null, after the last
        // step.
        while (true) {
            coordinator.createStepResponse(step)?.takeIf { coordinator.getStepResponse(step.id.stringRepresentation()) == null }
                ?.let { coordinator.saveStepResponse(it) }
            step = coordinator.getNextStep() ?: break
        }
        val uploader = get<ResponseUploader>()
        // The collector starts UNDISPATCHED, so it is already reading events before sendResponse
        // runs. Without this, an event sent straight away could be missed. It waits for the first
        // Completed or Error event.
        val event = GlobalScope.async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            uploader.events.first { it is TaskUploadEvent.Completed || it is TaskUploadEvent.Error }
        }
        uploader.sendResponse(task, coordinator.createTaskResponse())
        return await { event.await() }
    }

    @Test
    fun fetchTasks_listsReadyTasks_holdsBackDependantsAndTasksWithoutSteps() {
        // The seeded study holds more tasks than this one. Only the check-in is ready, so the
        // others must be held back.
        val tasks = fetchTasks()
        assertEquals(listOf("Daily check-in"), tasks.map { it.name })
        assertEquals(TaskState.TaskStateReady, tasks[0].taskState)
    }

    @Test
    fun fetchTasks_showsATaskStartingLaterToday_notOneStartingTomorrow() {
        // 23:59 today is still today, whatever time the test runs.
        val laterToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59) }
        assignment(CHECK_IN_ASSIGNMENT).addProperty("c_start_date", DATE.format(laterToday.time))
        assertEquals(1, fetchTasks().size)
        // One more day moves the start to 23:59 tomorrow, which must drop the task from the list.
        laterToday.add(Calendar.DAY_OF_MONTH, 1)
        assignment(CHECK_IN_ASSIGNMENT).addProperty("c_start_date", DATE.format(laterToday.time))
        assertEquals(0, fetchTasks().size)
    }

    @Test
    fun finishedCheckIn_isUploadedCompleted_andReleasesTheFollowUp() {
        // single fails unless exactly one task is ready, so it confirms the check-in before
        // answering it.
        val event = completeCheckIn(fetchTasks().single())
        assertTrue(event.toString(), event is TaskUploadEvent.Completed)
        val stored = rule.server.objects("c_task_responses").single().asJsonObject
        assertTrue(stored.get("c_completed").asBoolean)
        assertTrue(stored.get("c_success").asBoolean)
        // Four step responses are stored: the two answered by hand plus the two filled in by the
        // loop in completeCheckIn.
        assertEquals(4, stored.getAsJsonObject("c_step_responses").getAsJsonArray("data").size())
        // A response that uploaded successfully must not stay in the pending store.
        assertTrue(await { get<PendingResponseDelegate>().loadPendingResponses() }.isEmpty())
        // complete-success dependency met: the follow-up is listed and ready
        assertEquals(listOf("Daily check-in", "Follow-up"), fetchTasks().map { it.name })
    }

    @Test
    fun fetchTasks_schedulesOneAlarmPerTimeOfDay_andTheAlarmPostsTheTaskMessage() {
        fetchTasks()
        val alarms = shadowOf(context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        // Two alarms are expected, one for each time of day. Each repeats daily.
        assertEquals(2, alarms.size)
        assertTrue(alarms.all { it.interval == AlarmManager.INTERVAL_DAY })

        // The app is in the background: another app's activity is on top.
        shadowOf(context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setTasks(listOf(
            ActivityManager.RunningTaskInfo().apply { topActivity = ComponentName("com.example.launcher", "Launcher") }))
        // The receiver is called directly with the task id and a non-compound flag, in place of a
        // real alarm firing.
        val intent = Intent(context, NotificationAlarm::class.java)
            .putExtra(UserNotificationManager.keyTaskId, CHECK_IN_TASK)
            .putExtra(UserNotificationManager.keyIsCompound, false)
        NotificationAlarm().onReceive(context, intent)
        val posted = shadowOf(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications
        // With the app in the background a notification is posted, and it must be the only one.
        assertEquals("Time for your daily check-in", shadowOf(posted.single()).contentText)
    }

    @Test
    fun assets_areSavedUnderTheirStep_andFetchedAgainOnlyWhenTheEtagChanges() {
        val downloader = get<AssetDownloader>()
        // The cast fails the test if the download does not succeed.
        val result = await { downloader.download(STUDY) } as AxonResult.Success
        // Only one asset is returned for the study, paired with null.
        assertEquals(listOf("comments_help.txt" to null), result.data)
        // The file is stored under a folder named by the step id, inside the session's general
        // output directory.
        val file = File(get<AxonSessionInfo>().generalOutputDirectory, "$COMMENTS_STEP/comments_help.txt")
        assertEquals("Write anything you want the study team to know.", file.readText())

        val asset = rule.server.objects("c_task_assets")[0].asJsonObject
        // The content changes but the ETag stays the same, so the next download must keep the old
        // file.
        asset.addProperty("content", "Changed")
        await { downloader.download(STUDY) }
        assertEquals("Write anything you want the study team to know.", file.readText())
        // Only a new ETag makes the downloader fetch the content again.
        asset.addProperty("ETag", "asset-etag-2")
        await { downloader.download(STUDY) }
        assertEquals("Changed", file.readText())
        // This looks at the result of the first download again, and expects null in the second
        // place of every pair.
        assertFalse(result.data.any { it.second != null })
    }


    @Test
    fun taskRunner_branchesOnTheAnswer_andStepsBackOverTheBranch() {
        val coordinator = get<TaskExecutionCoordinator>()
        coordinator.initialize(fetchTasks().single())
        val first = coordinator.getFirstStep()!!
        // Answering no leads to comments. Stepping back from there returns to the first question.
        coordinator.saveStepResponse(BooleanStepResponse(first, false))
        assertEquals("comments", coordinator.getNextStep()!!.name)
        assertEquals("took_medication", coordinator.getPreviousStep()!!.name)
        // Saving a yes for the same step replaces the no, so the next step changes to doses.
        coordinator.saveStepResponse(BooleanStepResponse(first, true))
        assertEquals("doses", coordinator.getNextStep()!!.name)
    }

    @Test
    fun branchEvaluator_comparesDecimalsWithoutTruncating() {
        val coordinator = get<TaskExecutionCoordinator>()
        coordinator.initialize(fetchTasks().single())
        val doses = coordinator.getStepById(DOSES_STEP)!!
        // The branch goes from doses to comments. Its single condition gives "done" when the doses
        // answer is greater than 2.
        val branch = Branch("more than two", DOSES_STEP, COMMENTS_STEP).apply {
            branchConditions.add(BranchCondition(1, DOSES_STEP, "done").apply {
                selectorConditions.add(SelectorCondition(ConditionOperator.GREATER_THAN, "2"))
            })
        }
        // 2.5 > 2 is true only when the decimal part is kept. If the value were truncated to 2,
        // the condition would fail and "done" would not be returned.
        val responses = StepResponseController().apply { responses[DOSES_STEP] = NumberStepResponse(doses, 2.5) }
        assertEquals("done", get<BranchEvaluator>().evaluateBranch(branch, responses))
    }

    @Test
    fun numericValidator_namesTheBoundTheAnswerBreaks() {
        // Index 1 is the doses step in the stored task. Removing its minimum leaves only the
        // maximum to check against.
        val doses = rule.server.findById(rule.server.objects("c_tasks"), CHECK_IN_TASK)!!
            .getAsJsonArray("c_steps")[1].asJsonObject
        doses.remove("c_minimum")
        val coordinator = get<TaskExecutionCoordinator>()
        coordinator.initialize(fetchTasks().single())
        val step = coordinator.getStepById(DOSES_STEP)!!
        // 12 is above the maximum of 10. The message must name "10" through the above-max string.
        val result = coordinator.validateStepResponse(context, NumberStepResponse(step, 12)) as StepValidationResult.Invalid
        assertEquals(context.getString(com.lorvirix.axon.R.string.md_numeric_step_above_max, "10"), result.errorMsg)
        // 7 is within the maximum and, with the minimum removed, passes validation.
        assertEquals(StepValidationResult.Valid, coordinator.validateStepResponse(context, NumberStepResponse(step, 7)))
    }

    @Test
    fun dateCondition_forgetsTheDatesOfTheLastEvaluation() {
        val delegate = get<DateStepEvaluationDelegate>()
        // Two equal dates with the flag set compare equal.
        delegate.setValues("2024-01-10", "2024-01-10", true)
        assertTrue(delegate.equal())
        // The second date is now null. If the previous value were kept it would still read
        // 2024-01-10, so equal must return false.
        delegate.setValues("2024-01-10", null, true)
        assertFalse(delegate.equal())
    }

    /** Queues a check-in answered "no" in the pending store. */
    private fun queueResponse(task: Task) {
        // This answers only the first step with "no" and builds the response from that one answer.
        val coordinator = get<TaskExecutionCoordinator>()
        coordinator.initialize(task)
        coordinator.saveStepResponse(BooleanStepResponse(coordinator.getFirstStep()!!, false))
        val response = coordinator.createTaskResponse()
        // The response is put straight into the pending store for the study and is not sent now.
        await { get<PendingResponseDelegate>().createPendingResponse(STUDY, task, response) }
    }

    /**
     * Polls every 20 ms until nothing is pending. It only ends once the queue is empty.
     */
    private fun awaitEmptyQueue() =
        await { while (get<PendingResponseDelegate>().loadPendingResponses().isNotEmpty()) Thread.sleep(20) }

    @Test
    fun twoQueuedResponses_areEachUploadedOnce() {
        val task = fetchTasks().single()
        // Two pending entries are made from the same task, and the server must end up with two
        // stored responses, not one.
        repeat(2) { queueResponse(task) }
        // The uploader sends what is queued when it starts.
        get<ResponseUploader>()
        // When the queue is empty, both entries have been handed off.
        awaitEmptyQueue()
        assertEquals(2, rule.server.objects("c_task_responses").size())
    }

    @Test
    fun uploader_sendsQueuedResponses_whenTheNetworkComesBack() {
        val task = fetchTasks().single()
        // The uploader is resolved first so that its network callbacks are registered before they
        // are called below.
        get<ResponseUploader>()
        val connectivity = shadowOf(context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        // The network id is arbitrary. onLost and onAvailable receive the same network, so they
        // refer to one connection.
        val network = ShadowNetwork.newInstance(1)
        connectivity.networkCallbacks.forEach { it.onLost(network) }
        queueResponse(task)
        // While the network is lost, a queued response must not reach the server.
        assertEquals(0, rule.server.objects("c_task_responses").size())
        // Once the network is back, the queued response is sent, and the queue empties.
        connectivity.networkCallbacks.forEach { it.onAvailable(network) }
        awaitEmptyQueue()
        assertEquals(1, rule.server.objects("c_task_responses").size())
    }

    companion object {
        const val STUDY = AxonRule.STUDY
        const val CHECK_IN_TASK = "60a000000000000000007001"
        const val CHECK_IN_ASSIGNMENT = "60a000000000000000007301"
        const val COMMENTS_STEP = "60a000000000000000007103"
        const val DOSES_STEP = "60a000000000000000007102"
        /**
         * The date pattern includes milliseconds and a zone offset. Locale.US keeps the digits in
         * ASCII no matter what the device locale is.
         */
        val DATE = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
    }
}
