/*
 * Runs the seeded "Step types" task through the runner from its first step to the upload, and two
 * small tasks built in the tests themselves: an image choice whose picture file is absent, and a
 * photo capture followed by a review. setUp assigns the seeded task, sets the locale to en_US, and
 * writes two small PNG files into the output directory of FACE_STEP. The helpers find views on the
 * current step fragment, lay out RecyclerView rows so their holders exist, confirm picker dialogs,
 * and collect the visible texts of review rows. The main test walks a table of cases in step
 * order, then edits an answer from the review, then checks the stored responses.
 */
package com.lorvirix.axon.ui.taskrunner

import android.Manifest
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Looper
import android.widget.ImageView
import com.google.gson.JsonParser
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.time.Duration
import android.content.DialogInterface
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.ui.devicesteps.RunnerDriver
import com.lorvirix.axon.ui.taskrunner.fragments.*
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.AxonRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import kotlin.reflect.KClass

/**
 * The step types of the seeded "Step types" task, answered from the runner as the tasks tab starts
 * it: each first shows its validation message on an empty or wrong answer, then takes its answer,
 * and the run is uploaded to the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class StepTypesTest {

    @get:Rule
    val rule = AxonRule(cortexModule, axonModule, tasksModule, taskExecutionModule, taskActivityModule)

    /**
     * Both are assigned in each test before any helper reads them.
     */
    private lateinit var driver: RunnerDriver
    private lateinit var activity: TaskRunnerActivity
    private val context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        driver = RunnerDriver(rule.server, rule.koin)
        // The seeded task is assigned before initAxon, so it is listed when fetchTask runs.
        driver.assign(TASK)
        rule.initAxon()
        // The English locale makes literal texts such as the password warning and the review
        // answers match.
        rule.get<LocalizationUtils>().setPreferredLocale(context, "en_US")
        // The study's task assets: the image choice pictures, where the asset download puts them.
        listOf("happy", "sad").forEach { name ->
            File(AxonSessionInfo.getGeneralOutputDirectory(context, FACE_STEP)).apply { mkdirs() }.resolve("$name.png").outputStream().use {
                // Small blank bitmaps are enough to create the happy.png and sad.png files that
                // the image choice step loads from this directory.
                Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
            }
        }
    }

    /**
     * The theme colour the question text takes after a rejected answer; it is compared with the
     * question text's colour.
     */
    private fun failedColor() = activity.viewModel.taskTheme.actionFailedColor
    private fun step(): Fragment = driver.step(activity)
    private fun <T : View> view(id: Int): T = step().requireView().findViewById(id)
    private fun <T : View> View.child(id: Int): T = findViewById(id)
    private fun string(id: Int) = context.getString(id)

    /**
     * idle after setText lets the work that the text change posts to the main looper run before
     * the next check.
     */
    private fun type(layout: Int, text: String) {
        view<TextInputLayout>(layout).editText!!.setText(text)
        driver.idle()
    }

    /** Row [position] of [list], laid out first. */
    private fun row(list: RecyclerView, position: Int): View {
        // Rows have no view holders until the list is measured and laid out; a width of exactly
        // 1080 and a height of at most 100000 lets all rows be bound, and the !! throws if the
        // position still has no holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.AT_MOST))
        list.layout(0, 0, 1080, list.measuredHeight)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun click(view: View) {
        view.performClick()
        driver.idle()
    }

    /**
     * Polls for up to 10 s, idling the main looper and sleeping 10 ms between checks, for results
     * that arrive from another thread; the final assert fails if the condition is still false.
     */
    private fun until(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            driver.idle()
            Thread.sleep(10)
        }
        assertTrue(condition())
    }

    /** Confirms the date picker the step opened, on the day it opens at. */
    private fun confirmDatePicker() {
        // The last MaterialDatePicker among the activity's fragments is the one the latest click
        // opened.
        val picker = activity.supportFragmentManager.fragments.filterIsInstance<MaterialDatePicker<*>>().last()
        click(picker.requireDialog().findViewById(com.google.android.material.R.id.confirm_button))
    }

    /**
     * Fails with ClassCastException if the latest dialog is not a TimePickerDialog.
     */
    private fun confirmTimePicker() {
        (ShadowDialog.getLatestDialog() as TimePickerDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        driver.idle()
    }

    /** Picks item [position] in the value picker that [spinner] opens. */
    private fun pickValue(spinner: View, position: Int) {
        // The click opens an AlertDialog list; the item click selects a position and the positive
        // button confirms it.
        click(spinner)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.listView.performItemClick(null, position, position.toLong())
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
    }

    /**
     * Depth-first over visible children only, in layout order; buttons are TextViews too, so their
     * labels are collected as well.
     */
    private fun texts(view: View): List<String> = when (view) {
        is ViewGroup -> view.children.filter { it.visibility == View.VISIBLE }.flatMap { texts(it) }.toList()
        is TextView -> listOf(view.text.toString())
        else -> emptyList()
    }

    /** The review row of the step that asks [question]. */
    private fun reviewRow(question: String): View {
        // Lays out each row in turn and returns the first whose texts contain the question; first
        // throws NoSuchElementException if no row does.
        val list = view<RecyclerView>(R.id.reviewStepRecyclerView)
        return (0 until list.adapter!!.itemCount).map { row(list, it) }.first { question in texts(it) }
    }

    /** The answers a review row shows under its question. */
    private fun answers(question: String): List<String> =
        texts(reviewRow(question)).let { it.subList(it.lastIndexOf(question) + 1, it.size) }.filter { it.isNotBlank() && it != string(R.string.md_reviewstep_edit) }

    /**
     * message is the toast expected after pressing on with no answer, or null for a step that
     * accepts an empty answer; answer gives the step its answer.
     */
    private class Case(val fragment: KClass<out Fragment>, val message: Int?, val answer: () -> Unit)

    @Test
    fun eachStepType_showsItsMessageOnAWrongOrEmptyAnswer_thenTakesItsAnswer_andIsUploaded() {
        /**
         * "Step types" must match exactly one fetched task name.
         */
        val task = driver.fetchTask("Step types")
        activity = driver.start(task).get() as TaskRunnerActivity
        /**
         * Sets progress on whichever of the three seek bar ids the current step has;
         * firstNotNullOf throws if the step has none.
         */
        val seek = { progress: Int ->
            listOf(R.id.integer_scale_seekbar, R.id.continuous_scale_seekbar, R.id.text_scale_seekbar)
                .firstNotNullOf { step().requireView().findViewById<SeekBar>(it) }.progress = progress
        }
        /**
         * The order must match the task's steps, because the loop checks the fragment class on
         * screen before each case.
         */
        val cases = listOf(
            Case(InstructionStepFragment::class, null) { assertEquals("Step types", view<TextView>(R.id.taskTitle).text.toString()) },
            Case(TextStepFragment::class, R.string.md_hint_step_body_text_empty_field) {
                // A weak password shows the server's warning and is refused; a strong one that
                // matches its confirmation is taken.
                type(R.id.stepEntryTextInputLayout, "abc")
                // The warning text arrives from the server, so the test polls for it instead of
                // checking once.
                until { view<TextView>(R.id.invalid_reason_title).text == "This password is easy to guess." }
                // The weak password is refused with its own toast while the step stays on screen.
                driver.pressPositive(activity)
                assertEquals(string(R.string.md_step_body_text_weak_password), ShadowToast.getTextOfLatestToast())
                // Both fields get the same strong password; the invalid-reason view then becomes
                // GONE.
                type(R.id.stepVerifyTextInputLayout, "Str0ng!pass")
                type(R.id.stepEntryTextInputLayout, "Str0ng!pass")
                until { view<View>(R.id.invalid_reason_title).visibility == View.GONE }
            },
            Case(DateTimeStepFragment::class, R.string.md_invalid_answer_default) {
                // The date picker is confirmed on its opening day, so only a date-shaped value is
                // checked at the end.
                click(view(R.id.outlinedTextField_date))
                confirmDatePicker()
            },
            Case(DateTimeStepFragment::class, R.string.md_invalid_answer_default) {
                click(view(R.id.outlinedTextField_date))
                confirmDatePicker()
                confirmTimePicker()
            },
            Case(TimeOfDayFragment::class, R.string.md_invalid_answer_default) {
                click(view(R.id.stepView))
                confirmTimePicker()
            },
            Case(TimeIntervalStepFragment::class, null) {
                // The default of 4500 s shows as 1 h 15 min on a 15-minute wheel.
                assertEquals(1, view<NumberPicker>(R.id.md_hour_picker).value)
                // The wheel shows labels, so the shown text is displayedValues at the index held
                // in value; 4500 s is 1 h plus 900 s, which is 15 min.
                view<NumberPicker>(R.id.md_minute_picker).let { assertEquals("15", it.displayedValues[it.value]) }
            },
            Case(IntegerScaleStepFragment::class, R.string.md_invalid_answer_default) { seek(2) },
            Case(IntegerScaleStepFragment::class, R.string.md_invalid_answer_default) { seek(3) },
            Case(ContinuousScaleStepFragment::class, R.string.md_invalid_answer_default) { seek(37) },
            Case(TextScaleStepFragment::class, R.string.md_text_choice_step_empty) { seek(1) },
            Case(TextChoiceStepFragment::class, R.string.md_text_choice_step_empty) {
                // After the empty press, the question text takes the failed colour.
                assertEquals(failedColor(), view<TextView>(R.id.stepQuestion).currentTextColor)
                // One choice, at row 2, is taken.
                click(row(view(R.id.text_choice_list), 2))
            },
            Case(TextChoiceStepFragment::class, R.string.md_text_choice_step_empty) {
                // Rows 0 and 2 are both tapped, so this list holds two choices at once.
                click(row(view(R.id.text_choice_list), 0))
                click(row(view(R.id.text_choice_list), 2))
            },
            Case(ValuePickerStepFragment::class, R.string.md_invalid_answer_default) { pickValue(view(R.id.fake_spinner_layout), 1) },
            Case(AutoCompleteStepFragment::class, R.string.md_autocomplete_step_restricted) {
                type(R.id.step_edittext, "Ibuprofen")
            },
            Case(EmailStepFragment::class, R.string.md_email_step_empty) { type(R.id.step_edittext, "jo@example.com") },
            Case(ImageChoiceStepFragment::class, R.string.md_invalid_answer_default) {
                // The tap goes to the imageChoice child of row 1, not to the row itself.
                click(row(view(R.id.imagesRecyclerView), 1).child(R.id.imageChoice))
            },
            Case(FormStepFragment::class, R.string.md_boolean_step_not_valid) {
                // Each sub-step is checked in turn: the text, then the value picker's child fragment.
                assertEquals(failedColor(), view<TextView>(R.id.stepQuestion).currentTextColor)
                // The form's text sub-step is filled first; pressing on then stops at the value
                // picker with its own toast.
                type(R.id.stepEntryTextInputLayout, "Jo")
                driver.pressPositive(activity)
                assertEquals(string(R.string.md_value_picker_step_empty), ShadowToast.getTextOfLatestToast())
                // single throws unless exactly one ValuePickerStepFragment is among the form's
                // child fragments.
                val picker = step().childFragmentManager.fragments.single { it is ValuePickerStepFragment }
                pickValue(picker.requireView().findViewById(R.id.fake_spinner_layout), 1)
                driver.pressPositive(activity)
                // The form stays on screen with its text and picker answered; the No button then
                // gives the last answer it needs.
                assertTrue(step() is FormStepFragment)
                click(view(R.id.answerNo))
            },
        )
        // The autocomplete and e-mail steps get a wrong answer, the others none.
        val wrong = mapOf(AutoCompleteStepFragment::class to "Xyz", EmailStepFragment::class to "not-an-address")
        /**
         * For each case: check the fragment class, enter any wrong answer, press on and expect the
         * message while the step stays, then answer and press on.
         */
        cases.forEach { case ->
            assertEquals(case.fragment, step()::class)
            // The restricted step's message shows once for the empty field here, and again for the
            // wrong text typed below.
            if (case.fragment == AutoCompleteStepFragment::class) {
                // Left empty, the restricted step only shows its message.
                driver.pressPositive(activity)
                assertEquals(string(R.string.md_autocomplete_step_restricted), ShadowToast.getTextOfLatestToast())
            }
            // Only these two steps type a wrong answer; for all other steps the empty press is the
            // rejected attempt.
            wrong[case.fragment]?.let { type(R.id.step_edittext, it) }
            if (case.message != null) {
                driver.pressPositive(activity)
                assertEquals(string(case.message), ShadowToast.getTextOfLatestToast())
                // A rejected answer leaves the same step on screen.
                assertEquals(case.fragment, step()::class)
            }
            case.answer()
            driver.pressPositive(activity)
        }

        // The review shows each choice by its own value: "100" is Dinner alone, not also "1" and "10".
        assertTrue(step() is ReviewStepFragment)
        assertEquals(listOf("Dinner"), answers("What was your last meal?"))
        assertEquals(listOf("Some"), answers("How much energy do you have?"))
        assertEquals(listOf("France"), answers("Where do you live?"))

        // The last meal opens other steps: saving a changed answer asks first, then runs on to the review.
        click(reviewRow("What was your last meal?").child(R.id.reviewStepEditButton))
        /**
         * Row 0 replaces the earlier choice before saving from the review.
         */
        click(row(view(R.id.text_choice_list), 0))
        driver.pressPositive(activity)
        /**
         * The save prompt must be an AlertDialog; its title is read from the appcompat title view.
         */
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(string(R.string.md_edit_step_alert_step_save_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE))
        /**
         * Presses on until the review returns, with a cap of 20 presses; the check before each
         * press stops it once the review is shown.
         */
        repeat(20) { if (step() !is ReviewStepFragment) driver.pressPositive(activity) }
        assertEquals(listOf("Breakfast"), answers("What was your last meal?"))

        /**
         * From the review, one press reaches the completion step and one more ends the run, which
         * the upload needs.
         */
        driver.pressPositive(activity)
        assertTrue(step() is CompletionStepFragment)
        driver.pressPositive(activity)
        assertTrue(driver.upload(task) is TaskUploadEvent.Completed)
        /**
         * Responses are keyed by the last two characters of the step id; a response with no
         * c_value maps to null.
         */
        val stored = driver.storedStepResponses().values.map { JsonParser.parseString(it).asJsonObject }
            .associate { it.getAsJsonObject("c_step").get("_id").asString.takeLast(2) to it.get("c_value")?.toString() }
        /**
         * filterKeys limits the exact comparison to these steps, so steps with no value or with
         * time-dependent values do not affect it.
         */
        assertEquals(mapOf("02" to "\"Str0ng!pass\"", "06" to "4500", "07" to "3", "08" to "4", "09" to "3.7",
            "0a" to "\"some\"", "0b" to "[\"1\"]", "0c" to "[\"headache\",\"fever\"]", "0d" to "\"fr\"", "0e" to "\"Ibuprofen\"",
            "0f" to "\"jo@example.com\"", "10" to "\"sad\""), stored.filterKeys { it in setOf("02", "06", "07", "08", "09", "0a", "0b", "0c", "0d", "0e", "0f", "10") })
        /**
         * Date, date-time and time-of-day answers depend on the day the test runs, so only their
         * shape is checked: a quoted date, a quoted date followed by T, and a quoted hh:mm.
         */
        assertTrue(stored["03"], Regex("\"\\d{4}-\\d{2}-\\d{2}\"").matches(stored["03"]!!))
        assertTrue(stored["04"], Regex("\"\\d{4}-\\d{2}-\\d{2}T.*").matches(stored["04"]!!))
        assertTrue(stored["05"], Regex("\"\\d{2}:\\d{2}.*").matches(stored["05"]!!))
    }

    @Test
    fun imageChoice_withoutItsPictures_dropsTheSpinner_andAsksForAnAnswer() {
        // No gone.png is written for this task, so the step has no picture to show.
        driver.addTask("survey", "Pictures", "image_choice" to {
            add("c_image_choices", JsonParser.parseString("""[{"c_order": 1, "c_text": "Gone", "c_value": "gone",
                "c_image": {"name": "content", "filename": "gone.png", "mime": "image/png", "state": 2}}]"""))
        }, "completion" to {})
        activity = driver.start(driver.fetchTask("Pictures")).get() as TaskRunnerActivity
        // The progress spinner is hidden even though the picture is missing.
        assertEquals(View.GONE, view<View>(R.id.imagesProgressBar).visibility)
        // Pressing on with nothing picked gives the default invalid-answer toast, and the step
        // stays.
        driver.pressPositive(activity)
        assertEquals(string(R.string.md_invalid_answer_default), ShadowToast.getTextOfLatestToast())
        assertTrue(step() is ImageChoiceStepFragment)
    }

    @Test
    fun reviewedPhoto_opensFullScreen_andItsEditOpensTheStep() {
        // The permission, the camera feature and one back-facing camera must exist for the capture
        // step to open a camera.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(context.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        driver.addTask("survey", "Photo", "image_capture" to {}, "review" to {}, "completion" to {})
        activity = driver.start(driver.fetchTask("Photo")).get() as TaskRunnerActivity
        // These 8 by 6 JPEG bytes are passed to the step's private pictureCallback, read by
        // reflection, as a taken picture.
        val jpeg = ByteArrayOutputStream().also {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        (ImageCaptureStepFragment::class.java.getDeclaredField("pictureCallback").apply { isAccessible = true }
            .get(step()) as Camera.PictureCallback).onPictureTaken(jpeg, null)
        // The response is saved after the callback has returned, so the test polls for it.
        until { activity.viewModel.currentStepResponse?.response != null }
        driver.pressPositive(activity)
        assertTrue(step() is ReviewStepFragment)

        // Full-screen taps closer than 250 ms after boot time 0 are dropped as repeats.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Row 1 of the review holds the photo answer with its full-screen button.
        click(row(view(R.id.reviewStepRecyclerView), 1).child(R.id.imageCaptureImageStepQuestionAnswerFullscreen))
        // peek leaves the request queued, and the same intent is used to deliver the result back
        // at the end.
        val request = shadowOf(activity).peekNextStartedActivityForResult().intent
        val fullScreen = Robolectric.buildActivity(ReviewStepFullScreenImageActivity::class.java, request).setup().get()
        assertTrue(fullScreen.findViewById<ImageView>(R.id.fullScreenImage).drawable != null)
        click(fullScreen.findViewById(R.id.fullScreenImageEdit))
        // The edit button finishes the full-screen activity with RESULT_FULL_SCREEN_EDIT.
        assertEquals(ReviewStepFragment.RESULT_FULL_SCREEN_EDIT, shadowOf(fullScreen).resultCode)
        shadowOf(activity).receiveResult(request, shadowOf(fullScreen).resultCode, shadowOf(fullScreen).resultIntent)
        driver.idle()
        // The edit result reopens the capture step, and its positive button now reads Save.
        assertTrue(step() is ImageCaptureStepFragment)
        assertEquals(string(R.string.md_save), view<com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar>(R.id.layout_submit_bar).positiveView.text.toString())
    }

    private companion object {
        /**
         * The seeded task that setUp assigns.
         */
        const val TASK = "60a000000000000000007900"
        /**
         * The step whose output directory receives the image choice pictures.
         */
        const val FACE_STEP = "60a000000000000000007910"
    }
}
