package com.lorvirix.axon.flask.tabs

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
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The profile tab from the app's start: the rows the study's display options ask for, then the
 * signed consents, leave study and logout actions of a signed-in participant.
 */
@RunWith(RobolectricTestRunner::class)
class ProfileTabTest {

    @get:Rule
    val stub = AppRule()

    @Test
    fun theStudyPicksTheRowsAndASignedInParticipantGetsTheActions() {
        val activity = signedIn()
        activity.openTab(R.id.menu_profile)

        val shown = rowTexts { activity.tab<ProfileFragment>().view?.findViewById(R.id.recycler_view) }

        // Name and email are the seeded study's profile fields; gender, time zone and date of birth
        // are not among them.
        assertEquals(listOf("Name", "Email", "Signed consents", "Leave study", "Log out"),
            shown.filter { it in setOf("Name", "Email", "Gender", "Time zone", "Date of birth", "Signed consents", "Leave study", "Log out") })
    }

    @Test
    fun theSignedConsentsRowListsTheParticipantsSignedDocuments() {
        val activity = signedIn()
        activity.openTab(R.id.menu_profile)
        val list = { activity.tab<ProfileFragment>().view?.findViewById<RecyclerView>(R.id.recycler_view) }
        rowTexts(list)
        list()!!.let { rows -> (0 until rows.childCount).map { rows.getChildAt(it) }.first { "Signed consents" in texts(it) } }.performClick()
        idle()

        val viewer = Robolectric.buildActivity(FragmentViewerActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val shown = rowTexts { viewer.findViewById(R.id.recyclerView) }

        assertTrue(shown.toString(), shown.first().startsWith("Signed consent"))
        assertEquals(1, viewer.findViewById<RecyclerView>(R.id.recyclerView).adapter?.itemCount)
    }
}
