/*
 * Drives the environment picker screens: it finds the fragment in the host container, taps list
 * rows and submits text fields, then checks the activity's result. An HTTPS server runs on the
 * rule's data for each test and is stopped after it. Asynchronous steps are awaited by idling the
 * main looper in a loop with a deadline.
 */
package com.lorvirix.axon.flask.appstart

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonArray
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.environmentpicker.provideorganization.ProvideOrganizationFragment
import com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey.ProvideClientKeyFragment
import com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl.ProvideCustomBaseUrlFragment
import com.lorvirix.axon.flask.environmentpicker.selectstudy.SelectStudyFragment
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.stub.server.startHttps
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The environment picker started as InitialConfigurationFragment starts it (request 1001), against
 * the server stand-in over HTTPS (its certificate trusted by this JVM).
 */
@RunWith(RobolectricTestRunner::class)
class EnvironmentPickerTest {

    @get:Rule
    val stub = AppRule()
    /**
     * Both are set in start before each test.
     */
    private lateinit var https: HttpsServer
    private lateinit var picker: ActivityController<EnvironmentSelectionActivity>

    @Before
    fun start() {
        // Must be set before the first TLS connection, because the JVM's default trust store reads
        // these properties when it is first built and ignores later changes.
        System.setProperty("javax.net.ssl.trustStore", "stubs/server/stub-tls.p12")
        System.setProperty("javax.net.ssl.trustStorePassword", "stub-tls")
        https = stub.server.startHttps()
        picker = Robolectric.buildActivity(EnvironmentSelectionActivity::class.java).setup()
    }

    @After
    fun stop() {
        https.stop(0)
    }

    /**
     * The picker shows one fragment at a time in host_fragment, so the current screen is whatever
     * fragment is there, or null before the first one is added.
     */
    private fun screen(): Fragment? = picker.get().supportFragmentManager.findFragmentById(R.id.host_fragment)

    /**
     * Polls for up to 10 s. Each round runs pending main-thread work, then sleeps 20 ms so network
     * threads can answer; on timeout, check fails the test and names what was awaited.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun tapRow(list: Int, position: Int) {
        // The adapter creates rows only after data and layout arrive, so the test waits for the
        // row's holder before clicking it.
        waitFor("row $position") { screen()?.view?.findViewById<RecyclerView>(list)?.findViewHolderForAdapterPosition(position) != null }
        screen()!!.requireView().findViewById<RecyclerView>(list).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun submit(field: Int, text: String) {
        screen()!!.requireView().findViewById<EditText>(field).setText(text)
        screen()!!.requireView().findViewById<Button>(R.id.buttonSubmit).performClick()
        // Idling after the click runs the resulting fragment transaction, so the next screen()
        // call sees the new fragment.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun pickingReturnsTheFourExtrasThatTheConfigurationFlowStores() {
        // Row 0 leads to the organisation form; after the org is submitted, the study list comes
        // from the server and its first study is picked.
        tapRow(R.id.environmentListView, 0)
        assertTrue(screen() is ProvideOrganizationFragment)
        submit(R.id.organizationView, "demo")
        waitFor("studies") { screen() is SelectStudyFragment }
        tapRow(R.id.studyListView, 0)

        val result = shadowOf(picker.get())
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val data: Intent = result.resultIntent
        // In the order named, the extras are the study id, the HTTPS server's base URL on
        // localhost:8443, the client key and the organisation.
        assertEquals(listOf("60a000000000000000000a01", "https://localhost:8443", "demo-client-key", "demo"),
            listOf("STUDY_EXTRA", "BASE_URL_EXTRA", "CLIENT_KEY_EXTRA", "ORGANIZATION_EXTRA").map { data.getStringExtra(it) })

        val koin = KoinContextHandler.get()
        // Passing the result to the view model, as the configuration flow does, checks that each
        // extra is saved under its matching preference key; note the different order in the list
        // below.
        koin.get<InitialConfigurationViewModel>().retrieveAndSaveEnvironmentPickerConfig(data)
        val preferences = koin.get<PatientAppPreferences>()
        assertEquals(listOf("https://localhost:8443", "demo-client-key", "demo", "60a000000000000000000a01"),
            listOf(preferences[PatientAppPreferences.BASE_URL], preferences[PatientAppPreferences.CLIENT_KEY],
                preferences[PatientAppPreferences.CLIENT_ORG], preferences.studyId))
    }

    @Test
    fun aCustomHostMustBeALorvirixOne() {
        tapRow(R.id.environmentListView, 1)
        assertTrue(screen() is ProvideCustomBaseUrlFragment)
        // A host outside the domain is refused, and the form stays on screen.
        submit(R.id.customBaseUrlView, "https://api.example.com")
        assertTrue(screen() is ProvideCustomBaseUrlFragment)
        // the company's domain in a path of another host does not make that host one
        submit(R.id.customBaseUrlView, "https://api.example.com/.lorvirix.com")
        assertTrue(screen() is ProvideCustomBaseUrlFragment)

        // A host under the domain moves on, and the organisation screen shows only the host name.
        submit(R.id.customBaseUrlView, "https://api.lorvirix.com")
        assertTrue(screen() is ProvideOrganizationFragment)
        assertEquals("api.lorvirix.com", screen()!!.requireView().findViewById<android.widget.TextView>(R.id.baseUrlView).text.toString())
    }

    @Test
    fun withoutADemoKeyTheClientKeyIsAsked() {
        // An empty demoKeyProvider list in the server data leaves the org without a demo key, so
        // the client key must be typed in.
        stub.server.data.add("demoKeyProvider", JsonArray())
        tapRow(R.id.environmentListView, 0)
        submit(R.id.organizationView, "demo")
        waitFor("client key screen") { screen() is ProvideClientKeyFragment }

        // Backing out here ends the picker with result code 2, which is neither RESULT_OK (-1) nor
        // RESULT_CANCELED (0).
        picker.get().onBackPressed()
        assertEquals(2, shadowOf(picker.get()).resultCode)
    }
}
