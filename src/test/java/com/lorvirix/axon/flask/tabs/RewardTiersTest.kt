/*
 * Tests RewardViewModel's pointMeta for three point totals. Each pointsFor call wires a fresh
 * chain. A reflective MdAxon proxy answers only getPatientData, PatientDataRepository fetches
 * through it, and a new RewardViewModel reads that repository together with the Koin-provided
 * preferences.
 */
package com.lorvirix.axon.flask.tabs

import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.cs.PatientData
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.flask.ui.reward.RewardRepository
import com.lorvirix.axon.flask.ui.reward.RewardViewModel
import com.lorvirix.axon.flask.utils.appprefs.AppStoredPreferences
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.crypto.CryptorImpl
import com.lorvirix.testutil.KoinRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.dsl.module
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.lang.reflect.Proxy

/**
 * Reward tiers: the current tier is the last goal reached, the next one the first goal not yet
 * reached; past the last goal there is no next goal.
 */
@RunWith(RobolectricTestRunner::class)
class RewardTiersTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @get:Rule
    val koinRule = KoinRule(module { single { AppStoredPreferences(app, "FlaskPreferences", CryptorImpl(app)) as PatientAppPreferences } })

    private fun pointsFor(current: Int): RewardViewModel.PointMeta {
        // The SDK answers the patient data call with these points.
        val axon = Proxy.newProxyInstance(MdAxon::class.java.classLoader, arrayOf(MdAxon::class.java)) { _, method, _ ->
            check(method.name == "getPatientData") { method.name }
            // Only the first three values are checked: current, today's and collective points,
            // which are 45/3/500 in the middle case.
            PatientData(current, 3, 500, emptyList(), 1)
        } as MdAxon
        val patientData = PatientDataRepository(axon)
        // The fetch is awaited, then the main looper is drained so whatever the fetch posted there
        // runs before the view model is built.
        runBlocking { patientData.fetchPatientData("60a000000000000000000b01") }
        ShadowLooper.idleMainLooper()
        return RewardViewModel(app, koinRule.koinApplication.koin.get(), RewardRepository(patientData)).pointMeta
    }

    @Test
    fun tiersFollowThePoints() {
        // At 45 points, Jade is reached and Tiger eye is next with 35 to go, so that goal is at
        // 80.
        val middle = pointsFor(45)
        assertEquals(listOf(45, 3, 500), listOf(middle.currentPoints, middle.todayPoints, middle.collectivePoints))
        assertEquals(listOf("Jade", "Tiger eye", "35", "false"),
            listOf(middle.currentTitle, middle.nextTitle, middle.pointsToNextGoal.toString(), middle.isNextGoalHidden.toString()))

        // At 0 no goal is reached, so the current title is empty and Emerald is 10 points away.
        val start = pointsFor(0)
        assertEquals(listOf("", "Emerald", "10"), listOf(start.currentTitle, start.nextTitle, start.pointsToNextGoal.toString()))

        // Past every goal, Diamond stays current, and the next goal is empty and hidden.
        val top = pointsFor(1000)
        assertEquals(listOf("Diamond", "", "true"), listOf(top.currentTitle, top.nextTitle, top.isNextGoalHidden.toString()))
    }
}
