/*
 * Runs the SDK core's jobs end to end against the rule's server and its seeded data. Each test
 * takes MdAxon and its helpers from Koin through the rule, waits on an asynchronous call with
 * await, then checks the result or the record the server now holds. JUnit builds the rule anew for
 * each test, and setUp initialises the SDK with no study id and no public user, so every test
 * starts unenrolled.
 */
package com.lorvirix.axon

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.cortex.model.Fault
import com.lorvirix.testutil.AxonRule
import com.lorvirix.testutil.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/**
 * The SDK core's jobs (start, enrolment, study, consent, localisation, patient data, connectivity)
 * through MdAxon as axonModule wires it in Koin, against the server stand-in. A plain Application
 * hosts them: KoinRule starts Koin with the modules FlaskApplication loads.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AxonCoreJobsTest {

    @get:Rule
    val rule = AxonRule(cortexModule, axonModule)

    /**
     * Resolves from the Koin modules the rule started; the reified type chooses the binding.
     */
    private inline fun <reified T : Any> get(): T = rule.get()

    /**
     * A getter, not a stored field, so each use asks Koin again.
     */
    private val axon: MdAxon get() = get()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    /**
     * Reads the record as the server holds it at this moment, so a test sees changes the SDK made;
     * the !! fails the test if the id is missing.
     */
    private fun publicUser(id: String) = rule.server.findById(rule.server.objects("c_public_users"), id)!!

    @Before
    fun setUp() {
        // No study id in the config: it comes from the manifest's lorvirix.StudyId.
        rule.initAxon(studyId = null, publicUser = null)
    }

    @Test
    fun initialize_takesTheStudyIdFromTheManifest() {
        assertTrue(axon.isInitialized())
        assertEquals(STUDY, get<AxonSessionInfo>().studyId)
    }

    @Test
    fun invitationPin_enrolsThePublicUser_aResentPinReplacesTheOldOne() {
        assertTrue(await { axon.verifyInvitationPin(INVITEE_EMAIL, "123456") } is AxonResult.Success)
        assertEquals(INVITEE, axon.publicUserToken)
        assertEquals(INVITEE_EMAIL, axon.publicUser?.email)

        // A resent pin replaces the earlier one, so code 123456, which enrolled a moment ago, now
        // fails as an invalid access code.
        assertTrue(await { axon.resendVerificationPin(INVITEE_EMAIL) } is AxonResult.Success)
        val stale = await { axon.verifyInvitationPin(INVITEE_EMAIL, "123456") }
        assertEquals("axon.invalidArgument.invalidAccessCode", (stale as AxonResult.Error).fault?.errCode)
    }

    @Test
    fun logIn_authenticatesForTheStudyAndSyncsThePublicUser_unlessNotEnrolled() {
        // Logging in the demo account also loads its public user and the current group from the
        // study data.
        val account = (await { axon.logIn("demo@example.com", "Demo-Passw0rd!", null) } as AxonResult.Success).data
        assertEquals("60a000000000000000000a22", account.getPublicUserId())
        assertEquals("60a000000000000000007501", get<AxonSessionInfo>().currentGroupId)

        // The provider account has valid credentials but no public user in this study, so login is
        // refused with notEnrolled.
        val notEnrolled = await { axon.logIn("provider@example.com", "Provider-Passw0rd!", null) }
        assertEquals("axon.accessDenied.notEnrolled", (notEnrolled as AxonResult.Error).fault?.errCode)
    }

    @Test
    fun passwordStrength_weakPasswordGetsWarningAndSuggestions() {
        val weak = await { axon.validatePasswordStrength("abc") }
        assertFalse(weak.isValid)
        assertNotNull(weak.warning)
        // "abc" must come back with a warning and exactly two suggestions, while a password mixing
        // cases, digits and a symbol passes.
        assertEquals(2, weak.suggestions?.size)
        assertTrue(await { axon.validatePasswordStrength("Str0ng-Pass") }.isValid)
    }

    @Test
    fun studyDownload_bringsLocalizedFaults_usedForErrorsInThePreferredLocale() {
        val study = (await { axon.downloadStudyInformation() } as AxonResult.Success).data
        assertEquals("Demo Study", study.name)
        // Built by hand with an errCode for which the downloaded study carries a French text, so a
        // French result shows the localised faults came with the study.
        val fault = Fault("test", "kInvalidArgument", "Invalid e-mail or access code.", "/", null, null)
        fault.errCode = "axon.invalidArgument.invalidAccessCode"
        assertEquals("L'e-mail ou le code d'accès est incorrect.", axon.getLocalizedError(fault, "fr_FR"))
    }

    @Test
    fun leaveStudy_withdrawsThePublicUser_andNeedsAnIdentity() {
        // With no public user yet, leaveStudy returns a fault carrying the app's wrong-parameters
        // string. After enrolment it returns null, and the server marks the public user withdrawn.
        assertEquals(context.getString(R.string.md_legacy_fault_incorrect_parameters_to_leave_study), await { axon.leaveStudy() }?.message)
        await { axon.verifyInvitationPin(INVITEE_EMAIL, "123456") }
        assertNull(await { axon.leaveStudy() })
        assertEquals("withdrawn", publicUser(INVITEE).get("c_state").asString)
    }

    @Test
    fun signedConsents_areDownloadedIntoTheUsersFolder() {
        await { axon.verifyInvitationPin(INVITEE_EMAIL, "123456") }
        val docs = (await { axon.getConsentDocumentsForCurrentStudy() } as AxonResult.Success).data
        assertEquals(listOf("consent_invitee.pdf"), docs.map { it.fileName })
        // The document must land in the current user's consent folder under its listed name,
        // holding the bytes the server sent.
        val file = File(get<AxonSessionInfo>().getConsentDocumentsPathForCurrentUser(), "consent_invitee.pdf")
        assertEquals("%PDF-1.4 signed consent of the invitee", file.readText())
    }

    @Test
    fun localeAndTimeZone_areReportedForThePublicUser() {
        await { axon.verifyInvitationPin(INVITEE_EMAIL, "123456") }
        // After these two calls, the server must hold both the locale and the zone on the enrolled
        // public user's record.
        axon.setPreferredLocale("fr_FR")
        await { axon.reportNewTimeZone("Europe/Paris") }
        assertEquals("fr_FR", publicUser(INVITEE).get("c_locale").asString)
        assertEquals("Europe/Paris", publicUser(INVITEE).get("c_tz").asString)
    }

    @Test
    fun patientData_givesRewardsAndTreatments_nullForAnAccountWithout() {
        val repository = get<PatientDataRepository>()
        // The demo account's seeded data gives 40 points and two treatment sites; an id with no
        // data gives null, not an error.
        val data = await { repository.fetchPatientData(DEMO_ACCOUNT) }!!
        assertEquals(40, data.rewardCurrentPoints)
        assertEquals(listOf("Left thigh", "Right thigh"), data.treatmentList.map { it.location })
        assertNull(await { repository.fetchPatientData("60a0000000000000000002ff") })
    }

    @Test
    fun connectivity_tellsListenersWhenTheNetworkComesAndGoes() {
        val events = mutableListOf<String>()
        get<NetworkConnectivityManager>().addNetworkConnectivityListener(object : NetworkConnectivityManager.NetworkConnectivityListener {
            override fun onConnected() { events.add("connected") }
            override fun onDisconnected() { events.add("disconnected") }
        })
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork!!
        // Robolectric's shadow lists the registered network callbacks. Firing lost and then
        // available must reach the listener exactly once each, in that order.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        assertEquals(listOf("disconnected", "connected"), events)
    }

    companion object {
        /**
         * Ids of the seeded study, the invited public user and the demo account in the server's
         * data.
         */
        const val STUDY = "60a000000000000000000a01"
        const val INVITEE = "60a000000000000000000a21"
        const val INVITEE_EMAIL = "invitee@example.com"
        const val DEMO_ACCOUNT = "60a000000000000000000201"
    }
}
