/*
 * Checks the rewards and resources tabs of the seeded participant, from sign-in on the stubbed
 * server. Each test switches tabs through the bottom bar and reads the visible texts. Resource
 * rows open detail screens within the same activity, and the tests read these through the window's
 * decor view or the WebView shadow.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.testutil.idle
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.resources.ResourcesFragment
import com.lorvirix.axon.flask.ui.reward.RewardFragment
import com.lorvirix.axon.flask.ui.tasks.TasksFragment
import com.lorvirix.axon.flask.appstart.AppRule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import android.webkit.WebView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The rewards and resources tabs from the app's start, on the seeded participant's patient data
 * and study site.
 */
@RunWith(RobolectricTestRunner::class)
class RewardsAndResourcesTabTest {

    @get:Rule
    val stub = AppRule()

    @Test
    fun rewardsShowThePatientsPointsAndTiers() {
        val activity = signedIn()
        // The tasks tab pulls the patient data before the tasks.
        rowTexts { activity.tab<TasksFragment>().view?.findViewById(R.id.recyclerView) }
        activity.openTab(R.id.menu_rewards)

        // texts returns the visible texts in layout order, so the first six are the points figures
        // and tier titles in the order the screen shows them.
        val shown = texts(activity.tab<RewardFragment>().requireView())

        // 40 points reach Jade; Tiger eye at 80 is 40 points away.
        assertEquals(listOf("5", "120", "40", "Jade", "40", "Tiger eye"), shown.take(6))
    }

    @Test
    fun theSiteRowOpensTheSiteInformation() {
        val activity = signedIn()
        activity.openTab(R.id.menu_resources)

        val rows = rowTexts { activity.tab<ResourcesFragment>().view?.findViewById(R.id.recycler_view) }
        // The site row shows its title and then its action text as the first two texts.
        assertEquals(listOf("Site information", "View details"), rows.take(2))

        // Row 0 is the site row.
        activity.tab<ResourcesFragment>().requireView().findViewById<androidx.recyclerview.widget.RecyclerView>(R.id.recycler_view)
            .getChildAt(0).performClick()
        idle()

        // The site details are read from the whole window, because they open inside the activity
        // rather than in the tab's list.
        val site = texts(activity.window.decorView)
        assertTrue(site.toString(), site.containsAll(listOf("Dr. Demo", "Demo Site")))
    }

    @Test
    fun aResourceOpensInTheViewerAsPlainTextOrAsLocalHtml() {
        val activity = signedIn()
        activity.openTab(R.id.menu_resources)
        val list = { activity.tab<ResourcesFragment>().view?.findViewById<RecyclerView>(R.id.recycler_view) }
        // Waits for rows, clicks the first row showing the title and lets the looper run the
        // navigation.
        val open = { title: String ->
            rowTexts(list)
            list()!!.let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) }.first { title in texts(it) } }.performClick()
            idle()
        }
        // After the site row's two texts come the two resource titles, in order.
        assertEquals(listOf("About the study", "Daily tips"), rowTexts(list).drop(2))

        open("About the study")
        assertTrue(texts(activity.window.decorView).containsAll(listOf("About the study", "The study team calls you once a month.")))

        // Going back returns to the list before the second resource is opened.
        activity.onBackPressed()
        idle()
        open("Daily tips")
        // The HTML resource goes through loadDataWithBaseURL; the shadow keeps the last call's
        // data and base URL, and the base URL must be a local file URL.
        val page = shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL
        assertEquals("<h1>Daily tips</h1><p>Drink water.</p>", page.data)
        assertTrue(page.baseUrl, page.baseUrl.startsWith("file:///"))
    }
}
