/*
 * Robolectric tests of what NavActivity shows first. Each test launches it from the package's
 * launcher intent against AppRule's stub server and compares the screen name runFirstRunFlow gives
 * with the expected one. Tests edit stub.server.data before launch to change the outcome, such as
 * a study without invites or a site's locales. They read the data back afterwards to see what the
 * app sent, such as a resent PIN or a reported locale. Choosing a language ends in a restart, so
 * chooseLanguage returns the restart intent and the test builds the next NavActivity from it.
 */
package com.lorvirix.axon.flask.appstart

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.gson.JsonObject
import com.lorvirix.axon.flask.R
import com.lorvirix.testutil.idle
import com.lorvirix.axon.flask.tabs.allFragments
import com.lorvirix.axon.flask.tabs.openTab
import com.lorvirix.axon.flask.tabs.rowTexts
import com.lorvirix.axon.flask.tabs.signedIn
import com.lorvirix.axon.flask.tabs.tab
import com.lorvirix.axon.flask.tabs.texts
import com.lorvirix.axon.flask.tabs.until
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragment
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.profile.ProfileFragment
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.event.NotificationBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/**
 * The language screen (first-run style and from the profile), the invitation PIN screen and the
 * welcome screen of a study that needs no invitation, each reached from NavActivity's start.
 */
@RunWith(RobolectricTestRunner::class)
class LanguageAndVerificationTest {

    /**
     * JUnit builds a new test instance for each test, so each test gets its own rule and server
     * data.
     */
    @get:Rule
    val stub = AppRule()

    private val app get() = RuntimeEnvironment.getApplication()

    private fun launch(): NavActivity = Robolectric.buildActivity(NavActivity::class.java,
        app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()

    /**
     * Read afresh on every use, so after a resend it shows the updated pinsSent and c_access_code.
     */
    private val invitation: JsonObject get() = stub.server.data.getAsJsonArray("axonInvitations")[0].asJsonObject

    private fun NavActivity.enterPin(email: String, pin: String) {
        findViewById<EditText>(R.id.email_field).setText(email)
        findViewById<EditText>(R.id.pin_field).setText(pin)
        findViewById<Button>(R.id.next).performClick()
    }

    /** Picks a language by its name in the shown locale, confirms it and gives the restart intent. */
    private fun NavActivity.chooseLanguage(name: String): Intent {
        // Kept as a lambda, so each use finds the list as it is now rather than a view held from
        // before.
        val list = { findViewById<RecyclerView>(R.id.languagesRecyclerView) }
        rowTexts(list)
        // Only the list's current children are searched, so the wanted language must be laid out;
        // first fails if no row matches.
        list().run { (0 until childCount).map { getChildAt(it) }.first { name in texts(it) } }.performClick()
        idle()
        findViewById<SubmitBar>(R.id.confirmActionContainer).positiveView.performClick()
        // one task at a time, so the restart finishes the screen before the report's answer is in
        val looper = shadowOf(Looper.getMainLooper())
        while (!isFinishing && !looper.isIdle) looper.runOneTask()
        until("the app restarts") { isFinishing }
        // the finished screen is destroyed, which clears its view models
        allFragments(supportFragmentManager).filterIsInstance<LanguageSelectionFragment>().single().viewModelStore.clear()
        // Robolectric records the restart instead of running it, so the intent is handed back for
        // the caller to build the new NavActivity.
        return shadowOf(this).nextStartedActivity
    }

    @Test
    fun aVerifiedPinLeadsOnToTheWelcomeScreen() {
        val activity = launch()
        assertEquals("verificationFragment", runFirstRunFlow(activity))

        // Uses the invitation's original PIN; the resend test later checks that a new one differs
        // from it.
        activity.enterPin("invitee@example.com", "123456")

        assertEquals("welcomeFragment", runFirstRunFlow(activity))
    }

    @Test
    fun aWrongPinShowsTheStudysFaultAndStays_aResentPinThenVerifies() {
        val activity = launch()
        runFirstRunFlow(activity)

        val label = { id: Int -> activity.findViewById<TextView>(id).text.toString() }
        // Checks the three labels of the verification screen, in the order of the ids.
        assertEquals(listOf("Enter the email and PIN of your invitation", "Send me a new PIN", "Enter your email to get a new PIN"),
            listOf(R.id.confirm_identity, R.id.show_resend_pin, R.id.enter_your_pin).map(label))
        activity.enterPin("invitee@example.com", "000000")
        until("the fault dialog") { ShadowDialog.getLatestDialog() is MaterialDialog }
        assertEquals("The e-mail or access code is not right.",
            (ShadowDialog.getLatestDialog() as MaterialDialog).contentView?.text.toString())
        // After the fault the flow still stops at verification.
        assertEquals("verificationFragment", runFirstRunFlow(activity))

        activity.findViewById<View>(R.id.show_resend_pin).performClick()
        activity.findViewById<Button>(R.id.resend_pin).performClick()
        // Waits on the server's own record: pinsSent becomes 1, and the access code no longer
        // matches the old PIN.
        until("a new PIN is sent") { invitation.get("pinsSent")?.asInt == 1 }
        assertNotEquals("123456", invitation.get("c_access_code").asString)
        idle()
        assertEquals("New PIN sent", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.pin).visibility)

        // The PIN is read from the server data, since the resend replaced it.
        activity.enterPin("invitee@example.com", invitation.get("c_access_code").asString)
        assertEquals("welcomeFragment", runFirstRunFlow(activity))
    }

    @Test
    fun aNewUserOfAStudyWithoutInvitesReachesTheWelcomeScreen() {
        // Set before launch, so the first study no longer needs an invite and the flow skips the
        // PIN screen.
        stub.server.objects("c_studies")[0].asJsonObject.addProperty("c_requires_invite", false)

        assertEquals("welcomeFragment", runFirstRunFlow(launch()))
    }

    /** The phone's language is none of the study's: the first run asks for one, then goes on. */
    @Test
    fun theFirstRunAsksForALanguageTheStudyHas() {
        val phone = Locale.getDefault()
        // German is none of the study's languages, and language names then show in German, hence
        // "Französisch (Frankreich)". The default locale is JVM-wide, so finally puts the phone's
        // locale back for later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            val activity = launch()
            assertEquals("languageSelectionFragment", runFirstRunFlow(activity))

            val restart = activity.chooseLanguage("Französisch (Frankreich)")

            // The pick is stored as fr_FR.
            assertEquals("fr_FR", LocalizationUtils().getPreferredLocale(app))
            val restarted = Robolectric.buildActivity(NavActivity::class.java, restart).setup().get()
            assertEquals("verificationFragment", runFirstRunFlow(restarted))
        } finally {
            Locale.setDefault(phone)
        }
    }

    @Test
    fun aLanguageChosenFromTheProfileIsReportedAndBroadcast_andReopensTheProfile() {
        // The participant's site offers both of the study's languages.
        stub.server.data.getAsJsonObject("axonSites").getAsJsonObject("60a000000000000000000a01")
            .add("c_supported_locales", stub.server.objects("c_studies")[0].asJsonObject.get("c_supported_locales"))
        val activity = signedIn()
        activity.openTab(R.id.menu_profile)
        // Nullable because the profile fragment may have no view yet.
        val rows = { activity.tab<ProfileFragment>().view?.findViewById<RecyclerView>(R.id.recycler_view) }
        rowTexts(rows)
        rows()!!.run { (0 until childCount).map { getChildAt(it) }.first { "Language" in texts(it) } }.performClick()
        idle()

        // Opened before the change, since a BroadcastChannel subscription only receives what is
        // sent after it opens.
        val events = KoinContextHandler.get().get<NotificationBus>().channel.openSubscription()

        val restart = activity.chooseLanguage("French (France)")

        // The signed-in participant, found by email in the server's c_public_users.
        val participant = stub.server.objects("c_public_users").map { it.asJsonObject }.first { it.get("c_email").asString == "demo@example.com" }
        until("the locale is reported") { participant.get("c_locale")?.asString == "fr_FR" }
        // Drains whatever events have arrived without suspending, and passes once any event
        // carries LOCALE_CHANGE.
        until("the change is broadcast") { generateSequence { events.tryReceive().getOrNull() }.any { it.code == "LOCALE_CHANGE" } }
        val restarted = Robolectric.buildActivity(NavActivity::class.java, restart).setup().get()
        idle()
        // The restarted activity reopens the profile tab.
        assertEquals(R.id.menu_profile, restarted.findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId)
    }
}
