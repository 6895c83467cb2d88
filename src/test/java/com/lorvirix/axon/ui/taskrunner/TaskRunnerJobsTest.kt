/*
 * Drives TaskRunnerActivity end to end under Robolectric. Each test fetches a task through
 * UserTaskManager, builds the launch intent with TaskActivityHelper the way the tasks tab does,
 * and answers the step fragments by clicking views in the nav host's current child fragment. The
 * extension helpers find the visible step, its SubmitBar and its buttons again after every move,
 * and each click is followed by idle() so navigation, toasts and dialogs settle before the next
 * assertion. Outcomes are read from the activity's finishing state, its result code and extra, and
 * the last response ResponseUploader recorded. The review test first adds its own task to the
 * rule's server and assigns it.
 */
package com.lorvirix.axon.ui.taskrunner

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonParser
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.ui.taskrunner.fragments.BooleanStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.CompletionStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.NumericStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.ReviewStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.TextStepFragment
import com.lorvirix.axon.ui.devicesteps.RunnerDriver
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.AxonRule
import com.lorvirix.testutil.await
import com.lorvirix.testutil.idle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * The task runner's jobs: a task from the server stand-in, started as the tasks tab starts it
 * (TaskActivityHelper's intent), answered through the step screens of TaskRunnerActivity.
 */
@RunWith(RobolectricTestRunner::class)
class TaskRunnerJobsTest {

    /**
     * The rule builds one Koin graph from these modules together with the test server, and every
     * get() in the tests resolves from that graph, including TaskActivityHelper and the upload
     * recorder.
     */
    @get:Rule
    val rule = AxonRule(cortexModule, axonModule, tasksModule, taskExecutionModule, taskActivityModule)

    /**
     * Forwards to the rule's lookup, with the type inferred from T at the call site.
     */
    private inline fun <reified T : Any> get(): T = rule.get()

    /**
     * A getter rather than a stored field, so it always returns the application Robolectric
     * created for the running test.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // initAxon must run before any lookup that needs the app set up. The locale is then set to
        // en_US so that string(...) can be compared with toast and dialog text.
        rule.initAxon()
        get<LocalizationUtils>().setPreferredLocale(context, "en_US")
    }

    /** Starts the task as the tasks tab does: TaskActivityHelper's intent with the task theme. */
    private fun startTask(name: String): TaskRunnerActivity {
        // The result is cast straight to Success, so a failed fetch stops the test here with a
        // ClassCastException. first throws if no task has that name.
        val task = (await { get<UserTaskManager>().fetchTasks() } as AxonResult.Success<List<Task>>).data
            .first { it.name == name }
        val helper = get<TaskActivityHelper>()
        // themeTaskIntent changes the intent in place, so it runs inside also and the same intent
        // object is passed to buildActivity.
        val intent = helper.getTaskActivityIntent(context, task).also { helper.themeTaskIntent(context.resources, it) }
        // setup() takes the activity through create, start, resume and visible, so the first step
        // fragment is attached before idle() runs the pending main-looper work.
        val activity = Robolectric.buildActivity(TaskRunnerActivity::class.java, intent).setup().get()
        idle()
        return activity
    }

    /**
     * The visible step is the last fragment in the nav host's child manager. The !! stops the test
     * at once if the host fragment is missing.
     */
    private fun TaskRunnerActivity.step(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    /**
     * The bar sits inside each step's own view, so callers look it up again after every navigation
     * instead of keeping a reference.
     */
    private fun TaskRunnerActivity.submitBar(): SubmitBar = step().requireView().findViewById(R.id.layout_submit_bar)

    /**
     * The positive button's label depends on the mode: when a step is edited from the review it
     * reads Save.
     */
    private fun TaskRunnerActivity.positive() {
        submitBar().positiveView.performClick()
        idle()
    }

    /**
     * Looks the id up only in the current step's view, so controls of earlier steps cannot be
     * reached.
     */
    private fun TaskRunnerActivity.click(id: Int) {
        step().requireView().findViewById<View>(id).performClick()
        idle()
    }

    /**
     * Formats against the en_US resources set in setUp. The vararg carries arguments such as the
     * numeric bounds.
     */
    private fun string(id: Int, vararg args: Any) = context.getString(id, *args)

    @Test
    fun checkIn_runsStepByStep_branchesOnTheAnswer_goesBackAndSkips_andCompletes() {
        // The check-in task is expected among the fetched tasks without this test adding it.
        val activity = startTask("Daily check-in")
        assertTrue(activity.step() is BooleanStepFragment)
        activity.positive()
        // No answer: the boolean step's validation message, and the step stays.
        assertNotNull(ShadowToast.getTextOfLatestToast())
        assertTrue(activity.step() is BooleanStepFragment)

        // Answering yes before pressing positive is what selects the doses branch checked below.
        activity.click(R.id.answerYes)
        activity.positive()
        // "yes" branches to the doses step.
        assertTrue(activity.step() is NumericStepFragment)
        // 12 is outside the step's range, so pressing positive shows a toast that names the bounds
        // 0 and 10.
        activity.step().requireView().findViewById<TextInputLayout>(R.id.stepEdittextViewContainer).editText!!.setText("12")
        activity.positive()
        assertEquals(string(R.string.md_numeric_step_invalid, "0", "10"), ShadowToast.getTextOfLatestToast())
        // 2 lies inside 0..10, so the same press now moves on to the text step.
        activity.step().requireView().findViewById<TextInputLayout>(R.id.stepEdittextViewContainer).editText!!.setText("2")
        activity.positive()
        assertTrue(activity.step() is TextStepFragment)

        // Back shows the doses step again with its answer.
        activity.onBackPressed()
        idle()
        // Reading the field back shows that the answer is put back into the view, not only kept in
        // the result.
        assertEquals("2", activity.step().requireView().findViewById<TextInputLayout>(R.id.stepEdittextViewContainer).editText!!.text.toString())
        // Going forward again leads back to the comments step, with the answer still 2.
        activity.positive()

        // The optional comments step is skipped.
        assertEquals(View.VISIBLE, activity.submitBar().negativeView.visibility)
        activity.submitBar().negativeView.performClick()
        idle()
        assertTrue(activity.step() is CompletionStepFragment)
        activity.positive()

        // The shadow exposes the result code and intent that the activity set before finishing.
        val result = shadowOf(activity)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        // The completion extra is true on this path. The cancel test below instead checks for
        // RESULT_CANCELED.
        assertTrue(result.resultIntent.getBooleanExtra(TaskRunnerActivity.EXTRA_TASK_COMPLETED, false))
        val response = get<ResponseUploader>().lastTaskResponse!!
        // associate keeps the iteration order of stepsAndResults, which the next assertion checks.
        // Every step is present, including the skipped one and the completion step.
        val answers = response.stepsAndResults.entries.associate { it.key!!.name to it.value }
        assertEquals(listOf("took_medication", "doses", "comments", "done"), answers.keys.toList())
        assertEquals(true, answers["took_medication"]!!.response)
        // The stored answer must be an Int to equal the boxed literal 2. A Double 2.0 or a Long 2
        // would fail this check.
        assertEquals(2, answers["doses"]!!.response)
        assertTrue(answers["comments"]!!.isSkipped)
    }

    @Test
    fun checkIn_noBranch_skipsTheDoses_andCancelFromTheMenuAsksFirst() {
        val activity = startTask("Daily check-in")
        // Answering no skips the doses step, so the text step follows directly.
        activity.click(R.id.answerNo)
        activity.positive()
        assertTrue(activity.step() is TextStepFragment)

        // clickMenuItem sends the cancel action through the options menu as if the toolbar item
        // had been tapped.
        shadowOf(activity).clickMenuItem(R.id.md_action_cancel)
        idle()
        // The cast to the appcompat AlertDialog fails if a framework dialog is shown instead.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(string(R.string.md_task_cancel_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Confirming is what finishes the activity. Without this click it would stay open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    /** A task of a boolean question, the review and the completion, assigned like the check-in. */
    private fun addReviewTask() {
        // Builds one c_step object. extra is inserted as-is before c_task, so when it is not empty
        // it must end with a comma, as the completion step's c_success entry does. Every step is
        // optional, which is why the edit screen later offers a skip action.
        val step = { id: String, order: Int, type: String, name: String, extra: String ->
            """{"_id": "$id", "object": "c_step", "c_type": "$type", "c_order": $order, "c_name": "$name",
               "c_text": "$name", "c_disabled": false, "c_optional": true, $extra
               "c_task": {"_id": "$REVIEW_TASK", "object": "c_task", "path": "/c_tasks/$REVIEW_TASK"}}"""
        }
        // The steps are embedded in the task with orders 1 to 3, and c_branches is empty, so the
        // flow is linear: boolean, then review, then completion. c_study points to AxonRule.STUDY.
        rule.server.objects("c_tasks").add(JsonParser.parseString("""{"_id": "$REVIEW_TASK", "object": "c_task",
            "c_type": "survey", "c_name": "Weekly review", "c_branches": [],
            "c_study": {"_id": "${AxonRule.STUDY}", "object": "c_study", "path": "/c_studies/${AxonRule.STUDY}"},
            "c_steps": [${step("60a000000000000000007a11", 1, "boolean", "slept_well", "")},
                        ${step("60a000000000000000007a12", 2, "review", "review", "")},
                        ${step("60a000000000000000007a13", 3, "completion", "done", "\"c_success\": true,")}]}"""))
        // Assigning the task makes the fetch in startTask return it under the name Weekly review,
        // so this must run before startTask.
        RunnerDriver(rule.server, rule.koin).assign(REVIEW_TASK)
    }

    /** Row 1 of the review list (row 0 is the header), laid out. */
    private fun TaskRunnerActivity.reviewRow(): View {
        val list = step().requireView().findViewById<RecyclerView>(R.id.reviewStepRecyclerView)
        // Measuring and laying out at a fixed 1080 by 1920 makes the RecyclerView create and bind
        // its rows. Without it the view holder lookup below would return null and the !! would
        // fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(1)!!.itemView
    }

    private fun TaskRunnerActivity.reviewAnswer(): String =
        reviewRow().findViewById<TextView>(R.id.booleanStepQuestionAnswer).text.toString()

    /**
     * Opens the boolean step from the review row's edit button and checks that the step is in edit
     * mode, which shows Save as its positive label.
     */
    private fun TaskRunnerActivity.editFromReview() {
        reviewRow().findViewById<View>(R.id.reviewStepEditButton).performClick()
        idle()
        assertTrue(step() is BooleanStepFragment)
        assertEquals(string(R.string.md_save), submitBar().positiveView.text.toString())
    }

    /**
     * Checks the latest dialog's title and then confirms it. Each dialog is looked up when needed,
     * not kept.
     */
    private fun confirmDialog(title: Int) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(string(title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun review_listsTheAnswers_andEditsOne_withSaveCancelAndSkip() {
        // The task is added before startTask, because startTask fetches the task list only once.
        addReviewTask()
        val activity = startTask("Weekly review")
        activity.click(R.id.answerYes)
        activity.positive()
        assertTrue(activity.step() is ReviewStepFragment)
        // The review's single row shows the yes answer given a moment ago.
        assertEquals(string(R.string.md_yes), activity.reviewAnswer())

        // Save: the new answer is back on the review.
        activity.editFromReview()
        activity.click(R.id.answerNo)
        activity.positive()
        assertTrue(activity.step() is ReviewStepFragment)
        // Saving returns to the review, not to the next step, and the row shows the new answer.
        assertEquals(string(R.string.md_no), activity.reviewAnswer())

        // Back while editing asks first, then drops the change.
        activity.editFromReview()
        activity.click(R.id.answerYes)
        // Back is pressed after switching to yes without saving, which brings up the discard
        // confirmation.
        activity.onBackPressed()
        idle()
        confirmDialog(R.string.md_edit_step_alert_cancel_title)
        assertTrue(activity.step() is ReviewStepFragment)
        // After the discard the review still shows the saved no.
        assertEquals(string(R.string.md_no), activity.reviewAnswer())

        // Skip while editing asks first, then clears the answer.
        activity.editFromReview()
        // Skip is available while editing because the step is optional.
        activity.submitBar().negativeView.performClick()
        idle()
        confirmDialog(R.string.md_edit_step_alert_step_skip_title)
        // Skipping after the confirmation replaces the answer with the skipped label.
        assertEquals(string(R.string.md_reviewstep_skipped), activity.reviewAnswer())

        // From the review the positive button moves on to the completion step, not back into edit
        // mode.
        activity.positive()
        assertTrue(activity.step() is CompletionStepFragment)
        activity.positive()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The skipped boolean answer is carried into the uploaded response.
        assertTrue(get<ResponseUploader>().lastTaskResponse!!.stepsAndResults.values.any { it?.isSkipped == true })
    }

    /**
     * REVIEW_TASK is both the task's _id and the id that each step's c_task reference points to.
     */
    private companion object {
        const val REVIEW_TASK = "60a000000000000000007a00"
    }
}
