/*
 * Opens NavActivity from an invite deep link and checks that the first-run flow settles on the
 * welcome screen. It then exercises what that screen offers: the intro pager, the consent PDF
 * opened or mailed through a chooser, joining the study, and logging in with the extra
 * location-token step. Server data from AppRule is edited before launch to set up each case. The
 * last test signs in with notifications disabled to reach the missed-call warning.
 */
package com.lorvirix.axon.flask.appstart

import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.afollestad.materialdialogs.MaterialDialog
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.R
import com.lorvirix.testutil.idle
import com.lorvirix.axon.flask.tabs.signedIn
import com.lorvirix.axon.flask.tabs.texts
import com.lorvirix.axon.flask.tabs.until
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.welcome.WelcomeAdapter
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.koin.core.context.KoinContextHandler
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** The welcome screen a new invitee reaches from an invite link, and logging in from it. */
@RunWith(RobolectricTestRunner::class)
class WelcomeAndLoginTest {

    @get:Rule
    val stub = AppRule()

    /**
     * Asserts the welcome screen here, so every caller starts from the same state.
     */
    private fun welcome(): NavActivity {
        val invite = Intent(Intent.ACTION_VIEW, Uri.parse("lorvirix://invite?c_invite_token=invite-token-a21"))
        return Robolectric.buildActivity(NavActivity::class.java, invite).setup().get()
            .also { assertEquals("welcomeFragment", runFirstRunFlow(it)) }
    }

    @Test
    fun thePagerShowsTheIntroAndOnePagePerStudyInformationItem_andTheConsentIsReadOrMailed() {
        val activity = welcome()
        val pager = activity.findViewById<ViewPager>(R.id.viewPager)
        // There are three pages: the intro plus one per study-information item, so the seeded
        // study has two items.
        assertEquals(3, pager.adapter!!.count)
        // The indicator's current (violet blue) and other (light periwinkle) dots show on the screen's background.
        val background = ((pager.parent as View).background as ColorDrawable).color
        // Compares resolved ARGB colours, so the dots stay distinguishable from the background.
        assertTrue(background !in listOf(R.color.violet_blue, R.color.light_periwinkle).map { activity.getColor(it) })
        // Page 1 is the first information item, showing its title and then its text.
        assertEquals(listOf("What the study is", "A year of short daily tasks."), texts((pager.adapter as WelcomeAdapter).getItem(1).requireView()))

        val read = activity.findViewById<TextView>(R.id.consentReadText)
        // The read link appears only once the consent file has been downloaded.
        until("the consent is downloaded") { read.visibility == View.VISIBLE }
        read.performClick()
        // The started activity is a chooser whose real view intent sits in EXTRA_INTENT. The !!
        // fails the test if it is absent.
        val view = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_VIEW to "application/pdf", view.action to view.type)
        // The PDF is shared as a FileProvider content URI rather than a file path.
        assertEquals("content://com.lorvirix.axon.flask.fileprovider/documents/consent.pdf", view.data.toString())
        // The first four characters, "%PDF", show that the stored file under filesDir is a PDF.
        assertEquals("%PDF", File(activity.filesDir, "lorvirix/documents/consent.pdf").readText().take(4))
        activity.findViewById<TextView>(R.id.consentEmailText).performClick()
        val mail = shadowOf(activity).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The mail intent attaches the same URI as EXTRA_STREAM.
        assertEquals(view.data, mail.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test
    fun joiningAfterAnInviteLinkStaysOnTheMainScreenAsTheInvitedPublicUser() {
        val activity = welcome()
        activity.findViewById<Button>(R.id.joinStudyButton).performClick()

        // A settle time of 3000 ms gives the join longer to reach the main screen.
        assertEquals("mainFragment", runFirstRunFlow(activity, settleMs = 3_000))
        // The public user's id is compared as a string, with the id used as it stands.
        assertEquals("60a000000000000000000a21", KoinContextHandler.get().get<MdAxon>().publicUser?.id?.stringRepresentation())
    }

    @Test
    fun aLoginFromANewLocationAsksForTheSentTokenAndThenReachesTheMainScreen() {
        // Setting locationToken on the account makes the login require that token.
        stub.server.accounts.first { it.asJsonObject.get("email").asString == "demo@example.com" }
            .asJsonObject.addProperty("locationToken", "482913")
        val activity = welcome()
        activity.findViewById<Button>(R.id.hasAccountButton).performClick()
        idle()
        activity.findViewById<EditText>(R.id.userName).setText("demo@example.com")
        activity.findViewById<EditText>(R.id.userPassword).setText("Demo-Passw0rd!")
        activity.findViewById<Button>(R.id.loginButton).performClick()
        // The first login only reveals the token field and does not sign in.
        until("the token field") { activity.findViewById<View>(R.id.userTokenLayout).visibility == View.VISIBLE }

        activity.findViewById<EditText>(R.id.userToken).setText("482913")
        activity.findViewById<Button>(R.id.loginButton).performClick()

        assertEquals("mainFragment", runFirstRunFlow(activity))
    }

    @Test
    fun withNotificationsOffTheMainScreenWarnsOfMissedCalls() {
        // Televisit is enabled for the study and notifications are disabled, which together bring
        // up the warning.
        stub.server.objects("c_studies")[0].asJsonObject.addProperty("c_televisit_enabled", true)
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)

        signedIn()

        // The as? keeps the wait from throwing while the latest dialog is not a MaterialDialog.
        until("the warning") { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.isShowing == true }
        assertEquals("Notifications are off", (ShadowDialog.getLatestDialog() as MaterialDialog).titleView.text.toString())
    }
}
