/*
 * Seeds task documents directly into the server's object collections, then runs them with the same
 * runner activity, intent and uploader that the app uses. The usual order is addTask or assign,
 * then the rule's initAxon, then fetchTask, start, a series of step and pressPositive calls, and
 * finally upload and storedStepResponses. The current step is found through the navigation host's
 * primary fragment, and each button press is followed by idle, so the next lookup sees the step
 * that was navigated to. The order counter is shared by every task this driver adds.
 */
package com.lorvirix.axon.ui.devicesteps

import android.app.Activity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.ui.taskrunner.ConsentRunnerActivity
import com.lorvirix.axon.ui.taskrunner.TaskActivityHelper
import com.lorvirix.axon.ui.taskrunner.TaskRunnerActivity
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.stub.server.StubServer
import com.lorvirix.testutil.AxonRule
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.koin.core.Koin
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/**
 * Runs a task of the device and consent steps as the tasks tab does: the task is stored on the
 * server stand-in and assigned to the default group, fetched through the task manager, started
 * through TaskActivityHelper, and its response uploaded through the response uploader.
 */
class RunnerDriver(private val server: StubServer, private val koin: Koin) {

    /**
     * Counts across all tasks added by one driver, so c_order stays unique and increasing: a first
     * task with two steps gets 1 and 2, and the next task's first step gets 3.
     */
    private var order = 0

    /** Adds a task of [type] with the given steps (c_type to extra properties) and assigns it. */
    fun addTask(type: String, name: String, vararg steps: Pair<String, JsonObject.() -> Unit>): String {
        val taskId = server.newId()
        // One reference is reused for every step's c_task and for the study's list; each use takes
        // a deepCopy, so no two documents share one JsonObject.
        val taskRef = JsonObject().apply {
            addProperty("_id", taskId); addProperty("object", "c_task"); addProperty("path", "/c_tasks/$taskId")
        }
        server.objects("c_tasks").add(JsonObject().apply {
            addProperty("_id", taskId)
            addProperty("object", "c_task")
            addProperty("c_type", type)
            addProperty("c_name", name)
            add("c_study", JsonObject().apply { addProperty("_id", AxonRule.STUDY); addProperty("object", "c_study"); addProperty("path", "/c_studies/${AxonRule.STUDY}") })
            add("c_steps", JsonArray().apply {
                steps.forEach { (stepType, extra) ->
                    add(JsonObject().apply {
                        addProperty("_id", server.newId())
                        addProperty("object", "c_step")
                        addProperty("c_type", stepType)
                        // Pre-increment, so the first step gets 1 and a completion step added
                        // second is named "completion2".
                        addProperty("c_order", ++order)
                        addProperty("c_name", "$stepType$order")
                        addProperty("c_text", "Step $order")
                        addProperty("c_disabled", false)
                        addProperty("c_optional", false)
                        add("c_task", taskRef.deepCopy())
                        // extra runs after the defaults, so it can add fields or replace any of
                        // them, because addProperty replaces an existing key.
                        extra()
                    })
                }
            })
            add("c_branches", JsonArray())
        })
        // assign returns the object already stored in c_group_tasks, so these notification fields
        // change the stored assignment.
        assign(taskId).apply {
            add("c_notification_times", JsonArray())
            addProperty("c_notification_active", false)
        }
        // The !! throws if the study is missing; if the study has no c_tasks array, the safe call
        // skips the append.
        server.findById(server.objects("c_studies"), AxonRule.STUDY)!!.getAsJsonArray("c_tasks")?.add(taskRef.deepCopy())
        return taskId
    }

    /** Assigns the task [taskId] to the default group as the seeded check-in is; the new assignment. */
    fun assign(taskId: String): JsonObject =
        server.findById(server.objects("c_group_tasks"), CHECK_IN_ASSIGNMENT)!!.deepCopy().apply {
            // The copy keeps every field of the seeded check-in assignment; only the new _id and
            // the c_assignment reference differ from it.
            addProperty("_id", server.newId())
            add("c_assignment", JsonObject().apply {
                addProperty("_id", taskId); addProperty("object", "c_task"); addProperty("path", "/c_tasks/$taskId")
            })
            server.objects("c_group_tasks").add(this)
        }

    /**
     * A failed fetch fails the cast with ClassCastException; zero matches or several with the same
     * name throw an AssertionError that lists the names found.
     */
    fun fetchTask(name: String): Task =
        (await { koin.get<UserTaskManager>().fetchTasks() } as AxonResult.Success).data.let { tasks ->
            tasks.singleOrNull { it.name == name } ?: throw AssertionError("$name not in ${tasks.map { it.name }}")
        }

    /** Starts the runner for [task] with the intent TaskActivityHelper builds, as the tasks tab does. */
    fun start(task: Task): ActivityController<out TaskRunnerActivity> {
        val helper = koin.get<TaskActivityHelper>()
        val context = RuntimeEnvironment.getApplication()
        // The intent is themed just as the tasks tab does before launching it, so the runner reads
        // the same extras.
        val intent = helper.getTaskActivityIntent(context, task)
        helper.themeTaskIntent(context.resources, intent)
        // The runner class follows the component the helper chose, ConsentRunnerActivity or
        // TaskRunnerActivity, so a consent task is built as the activity the app would open.
        val runnerClass = if (intent.component?.className == ConsentRunnerActivity::class.java.name)
            ConsentRunnerActivity::class.java else TaskRunnerActivity::class.java
        // setup runs the activity through create, start and resume; idle then lets the first step
        // appear.
        return Robolectric.buildActivity(runnerClass, intent).setup().also { idle() }
    }

    fun idle() = com.lorvirix.testutil.idle()

    /** The step fragment on screen. */
    fun step(activity: FragmentActivity): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    /**
     * The idle after the click lets navigation to the next step complete before the caller looks
     * up step() again.
     */
    fun pressPositive(activity: FragmentActivity) {
        step(activity).requireView().findViewById<SubmitBar>(R.id.layout_submit_bar).positiveView.performClick()
        idle()
    }

    fun pressNegative(activity: FragmentActivity) {
        step(activity).requireView().findViewById<SubmitBar>(R.id.layout_submit_bar).negativeView.performClick()
        idle()
    }

    /** Uploads the finished run's response as the tasks tab does after the runner closes. */
    fun upload(task: Task): TaskUploadEvent {
        val uploader = koin.get<ResponseUploader>()
        // UNDISPATCHED starts collecting on the calling thread right away, so it is already
        // waiting on events when sendResponse runs; it ends at the first Completed or Error.
        val event = GlobalScope.async(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            uploader.events.first { it is TaskUploadEvent.Completed || it is TaskUploadEvent.Error }
        }
        // The !! throws if no run has produced a response yet.
        uploader.sendResponse(task, uploader.lastTaskResponse!!)
        return await { event.await() }
    }

    /** The stored step responses of the uploaded runs, as JSON text, by step id. */
    fun storedStepResponses(): Map<String, String> =
        server.objects("c_step_responses").associate {
            // Each stored response is keyed by the _id inside its c_step object.
            it.asJsonObject.getAsJsonObject("c_step").get("_id").asString to it.toString()
        }

    /** Runs [block] off the main thread, letting the main looper deliver the HTTP callbacks. */
    fun <T> await(block: suspend () -> T): T = com.lorvirix.testutil.await(block)

    fun finished(activity: Activity) = activity.isFinishing

    companion object {
        /**
         * The id of the seeded check-in assignment that assign copies.
         */
        const val CHECK_IN_ASSIGNMENT = "60a000000000000000007301"
    }
}
