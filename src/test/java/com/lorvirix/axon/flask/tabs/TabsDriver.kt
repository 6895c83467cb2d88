/*
 * Helpers shared by the tab tests. signedIn walks the first run flow to the main screen, openTab
 * switches tabs and tab finds fragments at any depth. texts, rowTexts and completedTexts read what
 * the screen and its lists show. rowTexts measures and lays out a list by hand, so that its rows
 * exist as children before they are read.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.testutil.idle
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.appstart.runFirstRunFlow
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.tasks.viewholders.CompletedTaskViewHolder
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric

/**
 * Drives the app from its start to a main-screen tab as the seeded participant; with
 * [fingerprint], the login screen's fingerprint switch is turned on before logging in.
 */
fun signedIn(fingerprint: Boolean = false): NavActivity {
    // The seeded study requires an invite, so the app is opened from the participant's invite link.
    val invite = Intent(Intent.ACTION_VIEW, Uri.parse("lorvirix://invite?c_invite_token=invite-token-a22"))
    // setup takes the activity to resumed with the invite intent, which the first run flow reads.
    val activity = Robolectric.buildActivity(NavActivity::class.java, invite).setup().get()
    runFirstRunFlow(activity)
    activity.findViewById<Button>(R.id.hasAccountButton).performClick()
    idle()
    activity.findViewById<EditText>(R.id.userName).setText("demo@example.com")
    activity.findViewById<EditText>(R.id.userPassword).setText("Demo-Passw0rd!")
    if (fingerprint) activity.findViewById<CompoundButton>(R.id.fingerprintSwitch).isChecked = true
    activity.findViewById<Button>(R.id.loginButton).performClick()
    // runFirstRunFlow returns the current destination's name; sign-in must end on the main screen.
    assertEquals("mainFragment", runFirstRunFlow(activity))
    return activity
}

fun NavActivity.openTab(menuId: Int) {
    // Setting the selected item goes through the bottom bar's selection handling; idle lets the
    // fragment switch finish.
    findViewById<BottomNavigationView>(R.id.bottomBar).selectedItemId = menuId
    idle()
}

/**
 * Searches fragments at every nesting depth and throws an AssertionError naming the type if none
 * matches.
 */
inline fun <reified T : Fragment> NavActivity.tab(): T =
    allFragments(supportFragmentManager).filterIsInstance<T>().firstOrNull() ?: throw AssertionError("no ${T::class.java.simpleName}")

/**
 * Depth first: each fragment comes before its own children, recursively.
 */
fun allFragments(manager: FragmentManager): List<Fragment> = manager.fragments.flatMap { listOf(it) + allFragments(it.childFragmentManager) }

fun texts(view: View): List<String> = when {
    // A hidden or gone view adds nothing, and neither do its children. Buttons are TextViews, so
    // their labels count, while blank texts are dropped.
    view.visibility != View.VISIBLE -> emptyList()
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}

/** Waits until the list has rows, lays it out and gives the texts it shows. */
fun rowTexts(list: () -> RecyclerView?): List<String> {
    // Gives the list up to twenty seconds, idling the looper and then sleeping 50 ms each round so
    // that work on other threads can finish.
    val end = System.currentTimeMillis() + 20_000
    while (System.currentTimeMillis() < end) {
        idle()
        val rows = list()
        if (rows != null && (rows.adapter?.itemCount ?: 0) > 0) {
            // An exact 1080 by 6000 pixel size is enough height for the tab lists' rows to be
            // bound as children.
            rows.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY))
            rows.layout(0, 0, 1080, 6000)
            return texts(rows)
        }
        Thread.sleep(50)
    }
    throw AssertionError("the list shows no rows")
}

/** The texts of the rows that the laid out list shows as completed tasks. */
fun completedTexts(list: RecyclerView): List<String> = (0 until list.childCount).map { list.getChildAt(it) }
    .filter { list.getChildViewHolder(it) is CompletedTaskViewHolder }.flatMap { texts(it) }
