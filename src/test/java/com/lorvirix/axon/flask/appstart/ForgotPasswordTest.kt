/*
 * Drives NavActivity from an invite deep link through the first-run flow to the login screen,
 * opens the forgot-password bottom sheet and submits an email. It then polls the main looper until
 * the sheet is gone. Afterwards it reads AppRule's server account list to confirm that a reset
 * token was stored. The sheet lookup searches child fragment managers as well, so it finds the
 * sheet wherever it is attached in the fragment tree.
 */
package com.lorvirix.axon.flask.appstart

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.login.ForgotPasswordBottomSheet
import com.lorvirix.axon.flask.ui.nav.NavActivity
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Resetting a password from the login screen, reached from the welcome screen: the request reaches
 * the server stand-in and the sheet closes.
 */
@RunWith(RobolectricTestRunner::class)
class ForgotPasswordTest {

    @get:Rule
    val stub = AppRule()

    /**
     * Depth-first search over fm's fragments and each fragment's child manager, returning the
     * first ForgotPasswordBottomSheet. It returns null when there is none at any depth, which the
     * wait loop and the final assertion read as "closed".
     */
    private fun sheet(fm: FragmentManager): DialogFragment? =
        fm.fragments.firstNotNullOfOrNull { it as? ForgotPasswordBottomSheet ?: sheet(it.childFragmentManager) }

    @Test
    fun aResetRequestReachesTheServerAndClosesTheSheet() {
        // The seeded study requires an invite, so the app is opened from an invite link.
        val activity = Robolectric.buildActivity(NavActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("lorvirix://invite?c_invite_token=tok-123"))).setup().get()
        runFirstRunFlow(activity)
        activity.findViewById<Button>(R.id.hasAccountButton).performClick()
        // Runs the work posted to the main looper so the navigation to the login screen finishes
        // before forgotPassword is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<android.view.View>(R.id.forgotPassword).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        // The !! fails the test at once if the click did not open the sheet.
        val dialog = sheet(activity.supportFragmentManager)!!.requireDialog()
        dialog.findViewById<EditText>(R.id.emailText).setText("demo@example.com")
        dialog.findViewById<Button>(R.id.forgotPasswordButton).performClick()

        // The reset request finishes asynchronously, so the loop idles the main looper every 20 ms
        // for at most 10 seconds of wall time. It stops as soon as the sheet closes; on timeout it
        // simply falls through, and the final assertNull reports the failure.
        val end = System.currentTimeMillis() + 10_000
        while (sheet(activity.supportFragmentManager) != null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // first throws if no account has that email. A non-null resetToken shows the server
        // handled the request.
        val account = stub.server.accounts.map { it.asJsonObject }.first { it.get("email").asString == "demo@example.com" }
        assertNotNull(account.get("resetToken"))
        assertNull(sheet(activity.supportFragmentManager))
    }
}
