/*
 * Drives a consent task end to end on the stubbed server. It adds a one-time consent task, signs
 * in, taps the task's row and walks the consent runner through reading, agreeing, naming, signing
 * and Done. The runner's result is handed back to the main activity with receiveResult, and the
 * main activity then starts the consent complete screen. That screen's View and Email buttons must
 * both carry the same signed PDF. Done's OK result is handed back the same way, after which the
 * tab must reload and show the consent once, as completed.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.testutil.idle
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.appstart.AppRule
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteActivity
import com.lorvirix.axon.ui.consent.PrintingShadowWebView
import com.lorvirix.axon.ui.devicesteps.RunnerDriver
import com.lorvirix.axon.ui.taskrunner.ConsentRunnerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A consent task from its row in the tasks tab to consent complete, as the seeded participant. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintingShadowWebView::class])
class ConsentCompleteTest {

    /**
     * AppRule supplies the stubbed server that the driver, the seeding and every later lookup read
     * and change; it is set up before each test body runs.
     */
    @get:Rule
    val stub = AppRule()

    @Test
    fun aSignedConsentTaskGoesUp_consentCompleteShowsItsPdf_andDoneRefreshesTheTab() {
        // No seeded group lists a consent task: the default group gets one in memory.
        val driver = RunnerDriver(stub.server, KoinContextHandler.get())
        // The steps are added in this order: a document section whose HTML is the text to read,
        // then a review, then a completion; the sequence of presses below relies on that order.
        driver.addTask("consent", "Consent", "document_section" to { addProperty("c_html_content", "<p>All about the study</p>") },
            "consent_review" to {}, "completion" to {})
        // The last group task is the one addTask has just appended; a one_time schedule is what
        // lets the finished consent show as completed rather than available again, which the final
        // count checks.
        stub.server.objects("c_group_tasks").run { get(size() - 1) }.asJsonObject.addProperty("c_schedule", "one_time")
        val main = signedIn()
        // A lambda rather than a value, so the tab's RecyclerView is looked up afresh each time it
        // is needed.
        val list = { main.tab<TasksFragment>().view?.findViewById<RecyclerView>(R.id.recyclerView) }
        // Waits until the list has rows and lays it out, so childCount on the next line is not
        // zero.
        rowTexts(list)
        list()!!.run { (0 until childCount).map { getChildAt(it) }.first { "Consent" in texts(it) } }.performClick()
        idle()
        // Taking the started intent also removes it from the shadow's queue, so the later peek
        // sees only the next start.
        val run = shadowOf(main).nextStartedActivityForResult
        val runner = Robolectric.buildActivity(ConsentRunnerActivity::class.java, run.intent).setup().get()
        idle()
        driver.pressPositive(runner) // read
        driver.pressPositive(runner) // agree
        // The third step is the name entry; both fields are filled before the press that moves on.
        val names = driver.step(runner).requireView()
        names.findViewById<TextInputLayout>(R.id.firstNameText).editText!!.setText("Ada")
        names.findViewById<TextInputLayout>(R.id.lastNameText).editText!!.setText("Lovelace")
        driver.pressPositive(runner)
        val signature = driver.step(runner).requireView().findViewById<View>(R.id.layout_consent_review_signature)
        // One shared down time and x moving from 10 to 40 to 80 at y 20 make a single continuous
        // stroke on the signature view.
        val down = SystemClock.uptimeMillis()
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 40f, MotionEvent.ACTION_UP to 80f)
            .forEach { (action, x) -> signature.dispatchTouchEvent(MotionEvent.obtain(down, down, action, x, 20f, 0)) }
        driver.pressPositive(runner) // signed
        driver.pressPositive(runner) // Done prints the PDF and closes
        assertTrue(runner.isFinishing)
        // Without this hand-back the main activity never learns that the runner finished, and
        // nothing that follows is started.
        shadowOf(main).receiveResult(run.intent, shadowOf(runner).resultCode, shadowOf(runner).resultIntent)

        // The response goes up off the main thread, so until keeps idling the looper until the
        // next start appears.
        until("consent complete opens once the response is up") { shadowOf(main).peekNextStartedActivityForResult() != null }
        val started = shadowOf(main).nextStartedActivityForResult
        assertEquals(ConsentCompleteActivity::class.java.name, started.intent.component!!.className)
        assertEquals("Consent", started.intent.getStringExtra("task_name"))
        val screen = Robolectric.buildActivity(ConsentCompleteActivity::class.java, started.intent).setup().get()
        val view = screen.findViewById<Button>(R.id.viewButton)
        // The View button only becomes visible after the signed document has been fetched, so the
        // test waits for it.
        until("the signed document is down") { view.visibility == View.VISIBLE }

        // View opens the fresh signed document, renamed, through the file provider; Email attaches it.
        view.performClick()
        // The click starts a chooser, and its EXTRA_INTENT holds the inner view intent carrying
        // the document's URI.
        val pdf = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("Signed Consent.pdf", pdf.data!!.lastPathSegment)
        val text = screen.contentResolver.openInputStream(pdf.data!!)!!.reader().readText()
        // The file is read as text: it must begin with the PDF header and contain the signer's
        // name in last, first form. The text itself is the failure message.
        assertTrue(text, text.startsWith("%PDF") && "Lovelace, Ada" in text)
        screen.findViewById<Button>(R.id.emailButton).performClick()
        val email = shadowOf(screen).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(pdf.data, email.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))

        // Done hands back OK (request 24) and the tab reloads its tasks: the consent shows as completed.
        screen.findViewById<Button>(R.id.skipButton).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        shadowOf(main).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        // rowTexts re-lays the list on every try, so completedTexts sees the view holders of the
        // reloaded rows.
        until("the tab refreshes") { rowTexts(list); "Consent" in completedTexts(list()!!) }
        // Exactly one Consent row means the task is not shown both as completed and as available.
        assertEquals(1, rowTexts(list).count { it == "Consent" })
    }
}
