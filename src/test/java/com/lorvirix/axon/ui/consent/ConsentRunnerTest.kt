/*
 * Robolectric tests of a consent run. setUp adds a three-step task: a document section with HTML,
 * the consent review, and completion. It then initialises the SDK, fetches the task, starts it
 * through RunnerDriver, and keeps both the controller and the ConsentRunnerActivity. Each press of
 * the positive button moves one step on, so the helpers walk the review's pages in order: toReview
 * leaves the section, toUserInfo agrees, and enterNames fills and submits the names. Results are
 * checked in the step view models, in the PDF file written on Done, and in what the upload stored
 * on rule.server.
 */
package com.lorvirix.axon.ui.consent

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.google.android.material.textfield.TextInputLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.R
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.ui.devicesteps.RunnerDriver
import com.lorvirix.axon.ui.taskrunner.ConsentRunnerActivity
import com.lorvirix.axon.ui.taskrunner.TaskRunnerActivity
import com.lorvirix.axon.ui.taskrunner.WebDocumentActivity
import com.lorvirix.axon.ui.taskrunner.fragments.CompletionStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.ConsentReviewStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.DocumentSectionStepFragment
import com.lorvirix.axon.ui.taskrunner.taskActivityModule
import com.lorvirix.axon.ui.taskrunner.widgets.SignatureView
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.AxonRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * A consent task run from its start as the tasks tab gives it (TaskActivityHelper picks the
 * consent runner), against the server stand-in: sections, the HTML review, name, signature, the
 * signed PDF (printed through the host's WebView part, [PrintingShadowWebView]) and the upload.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintingShadowWebView::class])
class ConsentRunnerTest {

    @get:Rule
    val rule = AxonRule(cortexModule, axonModule, taskExecutionModule, taskActivityModule, tasksModule)

    private lateinit var driver: RunnerDriver
    private lateinit var controller: ActivityController<out TaskRunnerActivity>
    /**
     * Reassigned after recreate, so later helpers act on the new screen.
     */
    private lateinit var activity: ConsentRunnerActivity
    private lateinit var task: Task
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The driver shares the rule's server and Koin.
        driver = RunnerDriver(rule.server, rule.koin)
        driver.addTask("consent", "Consent",
            "document_section" to {
                addProperty("c_document_section", "overview")
                addProperty("c_html_content", "<p>All about the study</p>")
            },
            "consent_review" to {},
            "completion" to {})
        // initAxon comes after addTask, here and in the device tests' runTask; fetchTask then
        // looks the task up by its name.
        rule.initAxon()
        task = driver.fetchTask("Consent")
        controller = driver.start(task)
        activity = controller.get() as ConsentRunnerActivity
    }

    /**
     * A getter, so each use finds the current step's view.
     */
    private val stepView get() = driver.step(activity).requireView()

    private fun toReview() {
        driver.pressPositive(activity)
        assertTrue(driver.step(activity) is ConsentReviewStepFragment)
    }

    private fun toUserInfo() {
        toReview()
        // Positive on the review page agrees and moves to the name page, pager item 1.
        driver.pressPositive(activity)
    }

    private fun enterNames() {
        stepView.findViewById<TextInputLayout>(R.id.firstNameText).editText!!.setText("Ada")
        stepView.findViewById<TextInputLayout>(R.id.lastNameText).editText!!.setText("Lovelace")
        // Valid names move on to the signature page, pager item 2.
        driver.pressPositive(activity)
    }

    /** Uploads the run as the tasks tab does and gives the stored consent review step response. */
    private fun uploadedReview(): JsonObject {
        assertTrue(driver.upload(task) is TaskUploadEvent.Completed)
        // single fails unless exactly one stored response names c_consent_review.
        return JsonParser.parseString(driver.storedStepResponses().values.single { "c_consent_review" in it }).asJsonObject
    }

    private fun sign(view: View) {
        val down = SystemClock.uptimeMillis()
        // Draws one stroke: down, a move and up at three points 20 ms apart, which the view
        // records as a drawn signature.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 20, MotionEvent.ACTION_MOVE, 40f, 30f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 80f, 20f, 0))
        driver.idle()
    }

    @Test
    fun sections_moreInfo_opensTheSectionInAWebDocument() {
        assertTrue(driver.step(activity) is DocumentSectionStepFragment)
        stepView.findViewById<View>(R.id.documentSectionMoreInfo).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(WebDocumentActivity::class.java.name, started.component!!.className)
        // The section's HTML is handed over unchanged in EXTRA_CONTENT.
        assertEquals("<p>All about the study</p>", started.getStringExtra(WebDocumentActivity.EXTRA_CONTENT))
    }

    @Test
    fun review_agreeNameAndSignature_fillTheResponse_andDoneUploadsTheSignedPdf() {
        toReview()
        // The review page loads its HTML through loadDataWithBaseURL, which the shadow records.
        val html = shadowOf(stepView.findViewById<WebView>(R.id.consentWebView)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("All about the study"))
        driver.pressPositive(activity)
        enterNames()
        val signature = stepView.findViewById<SignatureView>(R.id.layout_consent_review_signature)
        sign(signature)
        assertTrue(signature.isSignatureDrawn())
        driver.pressPositive(activity)

        // The completion step's view model holds what the review collected: agreement, both names,
        // and the signature as base64.
        val response = driver.step(activity).let { (it as CompletionStepFragment).viewModel.consentReviewStepResponse }
        assertEquals(true, response.response)
        assertEquals("Ada", response.getFirstName())
        assertEquals("Lovelace", response.getLastName())
        assertNotNull(response.getSignatureB64())
        // Done prints the consent to <Pictures>/<taskId>_consent-signed.pdf, then closes the run.
        driver.pressPositive(activity)
        assertTrue(activity.isFinishing)
        val pdf = File(rule.get<AxonUtils2>().getConsentPDFPath(app, task.id.stringRepresentation())).readBytes()
        // The names appear last name first in the PDF text.
        assertTrue(String(pdf).startsWith("%PDF") && "Lovelace, Ada" in String(pdf))
        // The response goes up with the PDF as the review's file.
        val review = uploadedReview()
        assertTrue(review.get("c_value").asBoolean)
        val storageId = review.getAsJsonObject("c_file").get("storageId").asString
        // rule.server.files maps the storage id to a pair whose second part is the uploaded bytes.
        assertTrue(pdf.contentEquals(rule.server.files[storageId]!!.second))
        // It then comes back as the task's signed document.
        val signed = driver.await { rule.get<MdAxon>().getConsentDocumentForTask(task.id) } as AxonResult.Success
        assertTrue(pdf.contentEquals(File(signed.data.uri!!.path!!).readBytes()))
    }

    @Test
    fun review_declined_answersFalse_andGoesUpWithoutAFile() {
        toReview()
        // Declining skips the name and signature pages and goes straight to completion.
        driver.pressNegative(activity)
        val step = driver.step(activity)
        assertTrue(step is CompletionStepFragment)
        val review = (step as CompletionStepFragment).viewModel.consentReviewStepResponse
        // A decline counts as an answer, not a skip.
        assertFalse(review.isSkipped)
        assertEquals(false, review.response)
        driver.pressPositive(activity)
        val stored = uploadedReview()
        assertFalse(stored.get("c_value").asBoolean)
        // A declined review is stored with no c_file.
        assertNull(stored.get("c_file"))
    }

    @Test
    fun userInfo_withoutAName_staysWithTheError_alsoOnceTheScreenIsRecreated() {
        toUserInfo()
        // The second pass checks the same error and page on the recreated screen.
        repeat(2) {
            driver.pressPositive(activity)
            assertEquals(app.getString(R.string.md_consent_text_question_error),
                stepView.findViewById<TextInputLayout>(R.id.firstNameText).error.toString())
            assertEquals(1, (driver.step(activity) as ConsentReviewStepFragment).viewPager.currentItem)
            // recreate returns the controller's new activity; the field is reassigned so stepView
            // and driver calls reach it.
            activity = controller.recreate().get() as ConsentRunnerActivity
            driver.idle()
        }
    }

    @Test
    fun signature_notDrawn_staysAndSays_andClearEmptiesIt() {
        toUserInfo()
        enterNames()
        driver.pressPositive(activity)
        // With no stroke drawn, Next shows a toast and the pager stays on the signature page.
        assertEquals(app.getString(R.string.md_error_invalid_signature), ShadowToast.getTextOfLatestToast())
        assertEquals(2, (driver.step(activity) as ConsentReviewStepFragment).viewPager.currentItem)
        val signature = stepView.findViewById<SignatureView>(R.id.layout_consent_review_signature)
        sign(signature)
        // Negative on the signature page clears the drawing.
        driver.pressNegative(activity)
        assertFalse(signature.isSignatureDrawn())
    }
}
