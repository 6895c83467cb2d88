package com.lorvirix.axon.ui.consent

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.R
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.ui.devicesteps.RunnerDriver
import com.lorvirix.axon.ui.taskrunner.ConsentRunnerActivity
import com.lorvirix.axon.ui.taskrunner.WebDocumentActivity
import com.lorvirix.axon.ui.taskrunner.fragments.CompletionStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.ConsentReviewStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.DocumentSectionStepFragment
import com.lorvirix.axon.ui.taskrunner.taskActivityModule
import com.lorvirix.axon.ui.taskrunner.widgets.SignatureView
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.KoinRule
import com.lorvirix.testutil.StubServerRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * A consent task run from its start as the tasks tab gives it (TaskActivityHelper picks the
 * consent runner), against the server stand-in: sections, the HTML review, name, signature.
 */
@RunWith(RobolectricTestRunner::class)
class ConsentRunnerTest {

    private val serverRule = StubServerRule()
    private val koinRule = KoinRule(cortexModule, axonModule, taskExecutionModule, taskActivityModule, tasksModule)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(serverRule).around(koinRule)

    private lateinit var driver: RunnerDriver
    private lateinit var activity: ConsentRunnerActivity
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        driver = RunnerDriver(serverRule.server, koinRule.koin.koin)
        driver.addTask("consent", "Consent",
            "document_section" to {
                addProperty("c_document_section", "overview")
                addProperty("c_html_content", "<p>All about the study</p>")
            },
            "consent_review" to {},
            "completion" to {})
        driver.initAxon()
        activity = driver.start(driver.fetchTask("Consent")).get() as ConsentRunnerActivity
    }

    private val stepView get() = driver.step(activity).requireView()

    private fun toReview() {
        driver.pressPositive(activity)
        assertTrue(driver.step(activity) is ConsentReviewStepFragment)
    }

    private fun toUserInfo() {
        toReview()
        driver.pressPositive(activity)
    }

    private fun enterNames() {
        stepView.findViewById<TextInputLayout>(R.id.firstNameText).editText!!.setText("Ada")
        stepView.findViewById<TextInputLayout>(R.id.lastNameText).editText!!.setText("Lovelace")
        driver.pressPositive(activity)
    }

    private fun sign(view: View) {
        val down = SystemClock.uptimeMillis()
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
        assertEquals("<p>All about the study</p>", started.getStringExtra(WebDocumentActivity.EXTRA_CONTENT))
    }

    @Test
    fun review_agreeNameAndSignature_fillTheResponse_andClosingWaitsForThePdf() {
        toReview()
        val html = shadowOf(stepView.findViewById<WebView>(R.id.consentWebView)).lastLoadDataWithBaseURL.data
        assertTrue(html, html.contains("All about the study"))
        driver.pressPositive(activity)
        enterNames()
        val signature = stepView.findViewById<SignatureView>(R.id.layout_consent_review_signature)
        sign(signature)
        assertTrue(signature.isSignatureDrawn())
        driver.pressPositive(activity)

        val response = driver.step(activity).let { (it as CompletionStepFragment).viewModel.consentReviewStepResponse }
        assertEquals(true, response.response)
        assertEquals("Ada", response.getFirstName())
        assertEquals("Lovelace", response.getLastName())
        assertNotNull(response.getSignatureB64())
        // Done closes the run only once the signed PDF is written.
        driver.pressPositive(activity)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun review_declined_skipsTheAnswerAndLeavesTheReview() {
        toReview()
        driver.pressNegative(activity)
        val step = driver.step(activity)
        assertTrue(step is CompletionStepFragment)
        // Declining skips the review step, which clears its answer; the app reads any answer but true as declined.
        val review = (step as CompletionStepFragment).viewModel.consentReviewStepResponse
        assertTrue(review.isSkipped)
        assertNull(review.response)
    }

    @Test
    fun userInfo_withoutAName_staysWithTheError() {
        toUserInfo()
        driver.pressPositive(activity)
        assertEquals(app.getString(R.string.md_consent_text_question_error),
            stepView.findViewById<TextInputLayout>(R.id.firstNameText).error.toString())
        assertEquals(1, (driver.step(activity) as ConsentReviewStepFragment).viewPager.currentItem)
    }

    @Test
    fun signature_notDrawn_staysAndSays_andClearEmptiesIt() {
        toUserInfo()
        enterNames()
        driver.pressPositive(activity)
        assertEquals(app.getString(R.string.md_error_invalid_signature), ShadowToast.getTextOfLatestToast())
        assertEquals(2, (driver.step(activity) as ConsentReviewStepFragment).viewPager.currentItem)
        val signature = stepView.findViewById<SignatureView>(R.id.layout_consent_review_signature)
        sign(signature)
        driver.pressNegative(activity)
        assertFalse(signature.isSignatureDrawn())
    }
}
