/*
 * Launches NavActivity as the device would and checks where the first-run flow ends, letting
 * runFirstRunFlow settle it. AppRule gives each test the server, key store and providers, and
 * stops Koin afterwards, so each test starts the application's Koin afresh. Tests read SDK state
 * back through Koin's global context.
 */
package com.lorvirix.axon.flask.appstart

import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.microsoft.appcenter.AppCenter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.TimeZone

/**
 * The app from its start: FlaskApplication's Koin, NavActivity's launcher intent and the first-run
 * configuration against the server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class FirstRunTest {

    @get:Rule
    val stub = AppRule()

    private fun launch(intent: Intent? = null): NavActivity {
        val app = RuntimeEnvironment.getApplication()
        // With no intent given, the package's launcher intent is used; the !! fails the test if
        // the manifest declares none.
        val launcher = intent ?: app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        return Robolectric.buildActivity(NavActivity::class.java, launcher).setup().get()
    }

    /** The seeded study requires an invite: a new user without one is asked to verify. */
    @Test
    fun aNewUserWithoutAnInviteReachesTheVerificationScreen() {
        val activity = launch()
        assertEquals("verificationFragment", runFirstRunFlow(activity))
    }

    @Test
    fun loggingInFromTheWelcomeScreenReachesTheMainScreen() {
        // Opened through an invite link, the flow stops on a screen offering the has-account
        // button, which opens the login form.
        val activity = launch(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("lorvirix://invite?c_invite_token=tok-123")))
        runFirstRunFlow(activity)
        activity.findViewById<Button>(R.id.hasAccountButton).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<EditText>(R.id.userName).setText("demo@example.com")
        activity.findViewById<EditText>(R.id.userPassword).setText("Demo-Passw0rd!")
        activity.findViewById<Button>(R.id.loginButton).performClick()

        // Login runs on other threads, so the flow is driven again until the main destination has
        // settled.
        assertEquals("mainFragment", runFirstRunFlow(activity))
        assertEquals("demo@example.com", KoinContextHandler.get().get<MdAxon>().cortex.currentUser?.email)
    }

    @Test
    fun returningToTheForegroundReportsTheTimeZone() {
        val app = RuntimeEnvironment.getApplication()
        val controller = Robolectric.buildActivity(NavActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
        runFirstRunFlow(controller.get())
        val zone = TimeZone.getDefault()
        // The zone changes while the app is in the background. Two idle seconds exceed
        // ProcessLifecycleOwner's 700 ms delay, so the process counts as stopped and the return
        // counts as coming to the foreground.
        TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Auckland"))
        controller.pause().stop()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        controller.start().resume()

        val utils = KoinContextHandler.get().get<LocalizationUtils>()
        val end = System.currentTimeMillis() + 10_000
        // The report travels through the network, so the test polls for up to 10 s. The default
        // zone is restored before the assertion, so a failure does not leave it changed for later
        // tests.
        while (utils.getTimeZone(app) != "Pacific/Auckland" && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        TimeZone.setDefault(zone)
        assertEquals("Pacific/Auckland", utils.getTimeZone(app))
    }

    @Test
    fun analyticsStartWithTheApp() {
        // Checks only that AppCenter was configured when the application started.
        assertTrue(AppCenter.isConfigured())
    }

    @Test
    fun anInviteLinkHandsItsTokenToTheSdk() {
        val activity = launch(Intent(Intent.ACTION_VIEW, android.net.Uri.parse("lorvirix://invite?c_invite_token=tok-123")))
        runFirstRunFlow(activity)
        // The token is the c_invite_token value from the link's query.
        assertEquals("tok-123", KoinContextHandler.get().get<MdAxon>().invitationToken)
    }
}
