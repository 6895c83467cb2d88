/*
 * Runs tasks from the tasks tab against the stubbed server and checks the uploads that follow. The
 * cases are a daily task through a server outage and a retry, a one-time task that shows as
 * completed after the reload, and an invitee's sign-up task. That task starts by itself, creates
 * the account, uploads its picture and logs in. Activities the tab starts are built from the
 * shadow's next started intent, and their results are handed back with receiveResult, which is
 * what lets the tab go on to upload, reload or retry. Server objects, accounts, files and sessions
 * are seeded before the steps and read afterwards. The top-level until also serves the other tab
 * tests.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.testutil.idle
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.hardware.Camera
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.view.View
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.appstart.AppRule
import com.lorvirix.axon.flask.appstart.runFirstRunFlow
import com.lorvirix.axon.flask.dialogs.FlaskUploadProgressDialog
import com.lorvirix.axon.flask.ui.error.FormErrorActivity
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.ui.taskrunner.TaskRunnerActivity
import com.lorvirix.axon.ui.taskrunner.fragments.CompletionStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.ImageCaptureStepFragment
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.ByteArrayOutputStream

/** Lets the main looper run until the condition holds (the app works on other threads too). */
fun until(what: String, condition: () -> Boolean) {
    // A twenty-second deadline, checked before each idle, so a condition that never holds fails
    // with its description; the 20 ms sleep gives other threads time.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        if (System.currentTimeMillis() > end) throw AssertionError("timed out: $what")
        idle()
        Thread.sleep(20)
    }
}

/**
 * A task answered from the tasks tab and its response uploaded, as the app does it from its start.
 */
@RunWith(RobolectricTestRunner::class)
class TaskUploadTest {

    @get:Rule
    val stub = AppRule()

    /**
     * Returns the first laid-out child whose visible texts include the text; it throws if no row
     * matches, so rowTexts must lay the list out first.
     */
    private fun RecyclerView.row(text: String): View = (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }

    /**
     * The current step is the last fragment in the nav host's child manager, which is the step
     * most recently shown.
     */
    private fun TaskRunnerActivity.step(): Fragment =
        supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.fragments.last()

    private fun TaskRunnerActivity.press(positive: Boolean) {
        // Presses the positive or negative view of the current step's submit bar, then idles so
        // the following step is shown.
        step().requireView().findViewById<SubmitBar>(R.id.layout_submit_bar).run { if (positive) positiveView else negativeView }.performClick()
        idle()
    }

    /** Taps the task's row, answers it in the runner and hands the runner's result back to the tab. */
    private fun NavActivity.runTask(name: String, answer: TaskRunnerActivity.() -> Unit) {
        // A lambda, so the tab's list is looked up afresh after each reload.
        val list = { tab<TasksFragment>().view?.findViewById<RecyclerView>(R.id.recyclerView) }
        rowTexts(list)
        list()!!.row(name).performClick()
        idle()
        // Hands the intent the row started to answer, together with the step actions.
        answer(shadowOf(this).nextStartedActivityForResult, answer)
    }

    private fun NavActivity.answer(started: ShadowActivity.IntentForResult, answer: TaskRunnerActivity.() -> Unit) {
        // Built from the tab's intent, so the runner gets the task the tab passed.
        val runner = Robolectric.buildActivity(TaskRunnerActivity::class.java, started.intent).setup().get()
        idle()
        runner.answer()
        // The answer block must take the runner to its end; the assertion fails if the runner is
        // still open.
        assertTrue(runner.isFinishing)
        // Without this hand-back the tab never handles the runner's result, so no upload starts.
        shadowOf(this).receiveResult(started.intent, shadowOf(runner).resultCode, shadowOf(runner).resultIntent)
        idle()
    }

    /** Opens the error screen the tab started, taps its retry and hands its result back to the tab. */
    private fun NavActivity.retryOn(screen: Class<out Activity>, started: ShadowActivity.IntentForResult) {
        val shown = Robolectric.buildActivity(screen, started.intent).setup().get()
        idle()
        shown.findViewById<Button>(R.id.retryButton).performClick()
        // The result that retry set is what makes the tab try again.
        shadowOf(this).receiveResult(started.intent, shadowOf(shown).resultCode, shadowOf(shown).resultIntent)
        idle()
    }

    @Test
    fun aFinishedTaskUploadsBehindTheProgressDialog_andAfterAServerErrorOnRetry() {
        val activity = signedIn()
        // The response count before the task, so the test can check that exactly one response is
        // added.
        val before = stub.server.objects("c_task_responses").size()

        activity.runTask("Daily check-in") {
            step().requireView().findViewById<View>(R.id.answerNo).performClick()
            press(true)
            press(false)
            press(true)
            // The server can't be reached when the upload starts.
            stub.server.stop()
        }
        // With the server stopped the upload fails, and the tab starts the server error screen for
        // a result.
        until("the server error screen opens") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val error = shadowOf(activity).nextStartedActivityForResult
        // The extra is read with 0 as its default and must be 10002.
        assertEquals(10002, error.intent.getIntExtra("extras_server_error_source", 0))
        // No response reached the server while it was stopped.
        assertEquals(before, stub.server.objects("c_task_responses").size())
        stub.server.start()
        // The device is online (every network has internet): the screen's retry hands the result back.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        // One capabilities object carrying internet is set on every network.
        val internet = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) }
        connectivity.allNetworks.forEach { shadowOf(connectivity).setNetworkCapabilities(it, internet) }
        activity.retryOn(ServerErrorActivity::class.java, error)

        val responses = stub.server.objects("c_task_responses")
        // responses is the server's live array, so each check sees new uploads; the newest
        // response must be marked completed.
        until("the response is uploaded and completed") {
            responses.size() > before && responses[responses.size() - 1].asJsonObject.get("c_completed").asBoolean
        }
        // The newest response must point at this task's id.
        assertEquals("60a000000000000000007001", responses[responses.size() - 1].asJsonObject.getAsJsonObject("c_task").get("_id").asString)
        // Takes every progress dialog shown during the test; at least one must have appeared, and
        // all must close.
        val dialogs = ShadowDialog.getShownDialogs().filterIsInstance<FlaskUploadProgressDialog>()
        assertTrue(dialogs.isNotEmpty())
        until("the progress dialog closes") { dialogs.none { it.isShowing } }
        // The failed try left nothing behind to upload a second time.
        assertEquals(before + 1, responses.size())
    }

    @Test
    fun anUploadedOneTimeTaskShowsAsCompletedAfterTheReload() {
        // The one-time follow-up waits for no other task here.
        stub.server.objects("c_group_tasks")[1].asJsonObject.add("c_flow_rules", JsonArray())
        val activity = signedIn()

        activity.runTask("Follow-up") {
            // idle after typing lets the step take in the text before the press.
            step().requireView().findViewById<TextInputLayout>(R.id.stepEntryTextInputLayout).editText!!.setText("All well")
            idle()
            press(true)
            press(true)
        }

        val list = { activity.tab<TasksFragment>().view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // Each try re-lays the list, so completed rows are found by their current view holders.
        until("the follow-up shows as completed") { rowTexts(list); "Follow-up" in completedTexts(list()!!) }
        // and not as available again
        assertEquals(1, rowTexts(list).count { it == "Follow-up" })
    }

    /** The invitee's group gets only a sign-up task: an e-mail, a password, the account's picture and the completion. */
    private fun signUpTaskForTheInvitee() {
        val server = stub.server
        // Builds a JSON reference holding the id, the object kind and a path made from the plural
        // kind and the id.
        fun ref(kind: String, id: String) = """{"_id": "$id", "object": "$kind", "path": "/${kind}s/$id"}"""
        val study = ref("c_study", "60a000000000000000000a01")
        val group = ref("c_group", "60a000000000000000007502")
        val task = ref("c_task", "60a000000000000000007004")
        // Builds a step in JSON. With a map it adds the account map, and only the password map is
        // marked as secure entry; a null map adds neither.
        fun step(id: String, order: Int, type: String, map: String?) = """{"_id": "$id", "object": "c_step", "c_type": "$type",
            "c_order": $order, "c_name": "$type$order", "c_text": "$type", "c_disabled": false, "c_optional": false,
            ${map?.let { "\"c_account_map\": \"$it\", \"c_secure_text_entry\": ${it == "password"}," } ?: ""} "c_task": $task}"""
        // Parses the JSON and appends it to the server's collection of that plural name.
        fun add(plural: String, json: String) = server.objects(plural).add(JsonParser.parseString(json))
        add("c_groups", """{"_id": "60a000000000000000007502", "object": "c_group", "c_name": "Sign-up group", "c_study": $study}""")
        // c_order 1 to 4 gives the e-mail, password text, image capture and completion steps, the
        // order in which inviteeSigningUp answers them.
        add("c_tasks", """{"_id": "60a000000000000000007004", "object": "c_task", "c_type": "authentication", "c_name": "Sign up",
            "c_study": $study, "c_branches": [], "c_steps": [${step("60a000000000000000007111", 1, "email", "email")},
            ${step("60a000000000000000007112", 2, "text", "password")}, ${step("60a000000000000000007114", 3, "image_capture", "image")},
            ${step("60a000000000000000007113", 4, "completion", null)}]}""")
        // A one-time schedule with empty flow rules, so no other task holds this one back.
        add("c_group_tasks", """{"_id": "60a000000000000000007304", "object": "c_group_task", "c_assignment": $task,
            "c_group": $group, "c_study": $study, "c_schedule": "one_time", "c_flow_rules": []}""")
        // Moves the seeded invitee's public user into the sign-up group; first throws if the seed
        // lacks that user.
        server.objects("c_public_users").map { it.asJsonObject }.first { it.get("c_email").asString == "invitee@example.com" }
            .add("c_group", JsonParser.parseString(group))
    }

    /** The invitee verifies the PIN, joins the study and the sign-up task starts by itself. */
    private fun inviteeSigningUp(email: String): NavActivity {
        signUpTaskForTheInvitee()
        val app = RuntimeEnvironment.getApplication()
        // The camera permission, a camera feature and one back camera are in place before the
        // image capture step opens.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        // Starts from the launcher intent without an invite link, so the first run flow begins at
        // verification.
        val activity = Robolectric.buildActivity(NavActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        assertEquals("verificationFragment", runFirstRunFlow(activity))
        activity.findViewById<EditText>(R.id.email_field).setText("invitee@example.com")
        activity.findViewById<EditText>(R.id.pin_field).setText("123456")
        activity.findViewById<Button>(R.id.next).performClick()
        assertEquals("welcomeFragment", runFirstRunFlow(activity))
        activity.findViewById<Button>(R.id.joinStudyButton).performClick()
        assertEquals("mainFragment", runFirstRunFlow(activity))

        // The sign-up task is the invitee's only ready task: the tab starts it by itself.
        until("the sign-up task starts") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        activity.answer(shadowOf(activity).nextStartedActivityForResult) {
            // The first step takes the e-mail.
            step().requireView().findViewById<TextInputLayout>(R.id.step_edittext).editText!!.setText(email)
            press(true)
            listOf(R.id.stepEntryTextInputLayout, R.id.stepVerifyTextInputLayout)
                .forEach { step().requireView().findViewById<TextInputLayout>(it).editText!!.setText("New-Passw0rd!") }
            // The server checks the password's strength while it is typed.
            until("the password is accepted") { press(true); step() is ImageCaptureStepFragment }
            // The camera hands its JPEG to the picture callback, as the device does after takePicture.
            val camera = step() as ImageCaptureStepFragment
            val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            (ImageCaptureStepFragment::class.java.getDeclaredField("pictureCallback").apply { isAccessible = true }.get(camera) as Camera.PictureCallback)
                .onPictureTaken(jpeg.toByteArray(), null)
            // Waits until the saved picture is the step's response, before the press moves on.
            until("the picture is saved") { camera.viewModel.currentStepResponse?.response != null }
            press(true)
            // The completion step follows the picture, and its press ends the runner.
            assertTrue(step() is CompletionStepFragment)
            press(true)
        }
        return activity
    }

    @Test
    fun theInviteesSignUpTaskStartsByItself_signsUpAndLogsIn() {
        val activity = inviteeSigningUp("new@example.com")

        // The signed-in user is read through Koin from MdAxon's cortex.
        until("the account is signed in") { KoinContextHandler.get().get<MdAxon>().cortex.currentUser?.email == "new@example.com" }
        until("the app keeps the account") { KoinContextHandler.get().get<PatientAppPreferences>().hasBeenLoggedIn }
        // single fails unless exactly one account with the new e-mail was created.
        val account = stub.server.accounts.map { it.asJsonObject }.single { it.get("email").asString == "new@example.com" }
        assertEquals("60a000000000000000000a21", account.getAsJsonArray("c_public_users")[0].asJsonObject.get("_id").asString)
        assertEquals("mainFragment", runFirstRunFlow(activity))
        // The picture taken in the task is the account's image.
        until("the account's image is up") { account.getAsJsonObject("image")?.get("storageId") != null }
        // The stored file is looked up by the image's storage id; the second part of its pair must
        // not be empty.
        assertTrue(stub.server.files[account.getAsJsonObject("image").get("storageId").asString]!!.second.isNotEmpty())
        // The sign-up counts as done by the public user, and the account's tab offers it no more.
        assertTrue(stub.server.objects("c_task_responses").map { it.asJsonObject }.any {
            it["c_task"].asJsonObject["_id"].asString == "60a000000000000000007004" && it["c_completed"].asBoolean &&
                it["c_public_user"].asJsonObject["_id"].asString == "60a000000000000000000a21"
        })
        // Once the sign-up is done the tab has no tasks left, and shows its error container with a
        // refresh button.
        val empty = { activity.tab<TasksFragment>().view?.findViewById<View>(R.id.tasksErrorContainer) }
        until("the tab shows no tasks") { empty()?.visibility == View.VISIBLE }
        assertEquals(listOf("You have no tasks right now.", "Refresh"), texts(empty()!!))
    }

    @Test
    fun anEndedSession_opensLoginAtTheTasksTabsNextRequest() {
        val activity = signedIn()
        // Ends the seeded participant's sessions on the server, so the tab's next request is
        // refused.
        stub.server.endSessionsOf(stub.server.accounts.map { it.asJsonObject }.single { it.get("email").asString == "demo@example.com" }.get("_id").asString)

        // onRefresh makes the tab request again; the refusal sends the app back to login.
        activity.tab<TasksFragment>().onRefresh()

        assertEquals("loginFragment", runFirstRunFlow(activity))
    }

    @Test
    fun aSignUpTheServerRefusesShowsTheFormErrorScreen_andRetryReopensTheTask() {
        // Signs up with the seeded participant's e-mail, which already belongs to an account.
        val activity = inviteeSigningUp("demo@example.com")

        until("the form error screen opens") { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val error = shadowOf(activity).nextStartedActivityForResult
        // The message must end with the server's refusal text.
        assertTrue(error.intent.getStringExtra("extra_form_error_msg")!!.endsWith("An account with this email exists."))
        activity.retryOn(FormErrorActivity::class.java, error)

        // Retry makes the tab start the task runner again.
        assertEquals(TaskRunnerActivity::class.java.name, shadowOf(activity).nextStartedActivityForResult.intent.component?.className)
    }
}
