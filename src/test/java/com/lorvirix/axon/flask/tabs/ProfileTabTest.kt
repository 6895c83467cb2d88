/*
 * Checks the profile tab of the seeded participant, starting from the app's launch on the stubbed
 * server. Each test signs in, opens a profile row through openProfileRow and then follows whatever
 * that row starts: the signed consent list in a fragment viewer, the leave-study dialog and its
 * result screen, or the logout dialog and the login screen. Started activities are built from the
 * shadow's next started intent, and dialogs are taken from ShadowDialog's latest dialog. The
 * server records and the AlarmManager shadow are read after the actions to check their effects.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.testutil.idle
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.ui.FragmentViewerActivity
import com.lorvirix.axon.flask.appstart.AppRule
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import android.app.AlarmManager
import android.widget.TextView
import android.content.Intent
import android.net.Uri
import android.widget.CheckBox
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadow.api.Shadow
import org.robolectric.RuntimeEnvironment
import android.hardware.biometrics.BiometricManager
import android.widget.EditText
import com.lorvirix.axon.flask.appstart.runFirstRunFlow
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The profile tab from the app's start: the rows the study's display options ask for, then the
 * signed consents, leave study and logout actions of a signed-in participant.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {

    /**
     * Provides the stubbed server; individual tests change its data before signedIn so the app
     * loads the changed data.
     */
    @get:Rule
    val stub = AppRule()

    @Test
    fun theStudyPicksTheRowsAndASignedInParticipantGetsTheActions() {
        val activity = signedIn()
        activity.openTab(R.id.menu_profile)

        // rowTexts waits for rows and returns every visible text in layout order, so a value shown
        // next to its label follows that label.
        val shown = rowTexts { activity.tab<ProfileFragment>().view?.findViewById(R.id.recycler_view) }

        // Name and email are the seeded study's profile fields; gender, time zone and date of birth
        // are not among them. The subject number is the account's public user's.
        assertEquals(listOf("Subject ID", "S-0002", "Name", "Email", "Signed consents", "Leave study", "Log out"),
            shown.filter { it in setOf("Name", "Email", "Gender", "Time zone", "Date of birth", "Subject ID", "S-0002", "Signed consents", "Leave study", "Log out") })
    }

    @Test
    fun theSignedConsentsRowListsTheParticipantsSignedDocuments() {
        val activity = signedIn()
        openProfileRow(activity, "Signed consents")

        // The row starts the viewer without asking for a result; its intent is built into a real
        // activity so the list can be driven.
        val viewer = Robolectric.buildActivity(FragmentViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val shown = rowTexts { viewer.findViewById(R.id.recyclerView) }

        // The shown texts serve as the failure message if the first row is not a signed consent.
        assertTrue(shown.toString(), shown.first().startsWith("Signed consent"))
        val rows = viewer.findViewById<RecyclerView>(R.id.recyclerView)
        assertEquals(1, rows.adapter?.itemCount)

        // A tap opens the document in a PDF viewer; selected documents go to an e-mail.
        rows.getChildAt(0).performClick()
        // The tap starts a chooser; its inner intent carries the document's URI and the PDF type.
        val pdf = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", pdf.type)
        // Select mode adds a checkbox to each row; rowTexts lays the list out again so row 0 is
        // bound with its checkbox.
        shadowOf(viewer).clickMenuItem(R.id.action_consent_select)
        rowTexts { rows }
        rows.getChildAt(0).findViewById<CheckBox>(R.id.consent_checkbox).performClick()
        // The submit bar's positive view sends the selected documents; the mail's stream list must
        // hold exactly the one URI the viewer opened.
        viewer.findViewById<SubmitBar>(R.id.consentEmailButtonContainer).positiveView.performClick()
        val mail = shadowOf(viewer).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf(pdf.data), mail.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun withNoSignedDocuments_selectAndEmailLeaveTheEmptyList() {
        // Replacing the signed documents with an empty JSON array before sign-in leaves the viewer
        // nothing to load.
        stub.server.data.add("axonSignedDocs", com.google.gson.JsonArray())
        val activity = signedIn()
        openProfileRow(activity, "Signed consents")

        val viewer = Robolectric.buildActivity(FragmentViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val empty = viewer.findViewById<android.view.View>(R.id.emptyListContainer)
        // The empty container only shows once loading has finished.
        until("the empty list") { empty.visibility == android.view.View.VISIBLE }
        shadowOf(viewer).clickMenuItem(R.id.action_consent_select)
        viewer.findViewById<SubmitBar>(R.id.consentEmailButtonContainer).positiveView.performClick()
        // With nothing selected no e-mail intent is started, and the empty container stays
        // visible.
        assertEquals(null, shadowOf(viewer).nextStartedActivity)
        assertEquals(android.view.View.VISIBLE, empty.visibility)
    }

    @Test
    fun leavingTheStudyWithdrawsTheParticipantAndCancelsTheReminders() {
        val activity = signedIn()
        // The tasks tab schedules the seeded tasks' reminders.
        rowTexts { activity.tab<TasksFragment>().view?.findViewById(R.id.recyclerView) }
        val alarms = shadowOf(activity.getSystemService(AlarmManager::class.java))
        assertTrue(alarms.scheduledAlarms.isNotEmpty())

        openProfileRow(activity, "Leave study")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // Withdrawal runs off the main thread; the loop idles for up to ten seconds, waiting for
        // the result screen to start.
        val end = System.currentTimeMillis() + 10_000
        while (shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(50)
        }

        val viewer = Robolectric.buildActivity(FragmentViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        assertEquals("You have left the study", viewer.findViewById<TextView>(R.id.header).text.toString())
        // The seeded participant's public user is found by e-mail; first throws if the seed lacks
        // it.
        val publicUser = stub.server.objects("c_public_users").map { it.asJsonObject }.first { it.get("c_email").asString == "demo@example.com" }
        assertEquals("withdrawn", publicUser.get("c_state").asString)
        // Leaving must also cancel every alarm the tasks tab scheduled.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun loggingOutOpensLogin_whereTheFingerprintLogsBackInWithTheStoredPassword() {
        // The biometric shadow must report that it can authenticate before sign-in, so the
        // fingerprint switch can be turned on.
        val biometrics = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
        Shadow.extract<ShadowBiometricManager>(biometrics).setCanAuthenticate(true)
        val activity = signedIn(fingerprint = true)

        openProfileRow(activity, "Log out")
        (ShadowDialog.getLatestDialog() as MaterialDialog).getActionButton(DialogAction.POSITIVE).performClick()
        // runFirstRunFlow returns the current destination's name; logout must land on login.
        assertEquals("loginFragment", runFirstRunFlow(activity))

        // The login screen asks for the fingerprint at once; a match fills in the stored password and logs in.
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        idle()
        // A successful fingerprint fills the stored password into the field; the flow then moves
        // on to the main screen.
        assertEquals("Demo-Passw0rd!", activity.findViewById<EditText>(R.id.userPassword).text.toString())
        assertEquals("mainFragment", runFirstRunFlow(activity))
    }

    /**
     * Opens the profile tab, waits for its rows and clicks the first row showing the label; first
     * throws if no row matches. idle then lets the click's work run.
     */
    private fun openProfileRow(activity: NavActivity, label: String) {
        activity.openTab(R.id.menu_profile)
        val list = { activity.tab<ProfileFragment>().view?.findViewById<RecyclerView>(R.id.recycler_view) }
        rowTexts(list)
        list()!!.let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) }.first { label in texts(it) } }.performClick()
        idle()
    }
}
