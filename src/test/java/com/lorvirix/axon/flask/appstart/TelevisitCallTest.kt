/*
 * Plays video-visit calls end to end. A push message reaches the messaging service, and the
 * service intents it starts run on worker threads. NavActivity shows the incoming and ongoing call
 * screens, while a second Video.connect joins the same room as the provider. waitFor is the only
 * pump: each pass runs any newly started service intents, idles the main looper and sleeps, so
 * background work only advances inside it. The TelevisitManager from Koin holds the current call,
 * which the tests read to confirm connection, mute and the end of the call.
 */
package com.lorvirix.axon.flask.appstart

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.navigation.findNavController
import org.robolectric.RuntimeEnvironment
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.firebase.MDFirebaseMessagingService
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.televisit.TelevisitIntentService
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import android.content.Intent
import android.app.NotificationManager
import java.time.Duration
import android.media.AudioManager
import com.lorvirix.axon.flask.repositories.TelevisitRepository
import com.lorvirix.axon.flask.tabs.signedIn
import com.lorvirix.axon.flask.tabs.allFragments
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OngoingCallFragment
import androidx.appcompat.widget.Toolbar
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * A video visit from the push message on: the incoming-call screen NavActivity opens, answering
 * (camera and microphone granted), the ongoing call on the Twilio stand-in with the provider in the
 * same room, muting, and the provider leaving.
 */
@RunWith(RobolectricTestRunner::class)
class TelevisitCallTest {

    @get:Rule
    val stub = AppRule()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * Resolved from Koin on each access, so it is the manager of the current test's app.
     */
    private val manager get() = KoinContextHandler.get().get<TelevisitManager>()

    /** Runs the service intents the app started, each on a worker thread with a looper. */
    private fun runServiceIntents() {
        // Drains the services started so far. Services started later are picked up on the next
        // call, which waitFor makes on every pass.
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val service = Robolectric.buildIntentService(TelevisitIntentService::class.java, intent).create().get()
            // A new thread per intent, so one long-running operation does not hold up the ones
            // after it.
            val worker = HandlerThread("TelevisitIntentService").apply { start() }
            // JOIN_CALL keeps its worker looping for the length of the call, as in the app.
            Handler(worker.looper).post {
                // The operation name comes from the OPERATION_TYPE extra, and the whole extras
                // bundle goes along as its arguments.
                service.processOperation(intent.getStringExtra(TelevisitIntentFactory.OPERATION_TYPE), intent.extras)
            }
        }
    }

    /**
     * Polls condition for up to 10 seconds. On timeout, check throws an IllegalStateException
     * naming what was awaited. Each pass runs started services and the main looper, and the 20 ms
     * sleep gives worker threads time to progress.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            runServiceIntents()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * A callStart message for [room] reaches the messaging service; the call comes in while the
     * phone is locked, and the incoming-call notification opens NavActivity with the INCOMING_CALL
     * action. Returns that NavActivity on the incoming-call screen.
     */
    private fun ring(room: String): NavActivity {
        // Televisit is switched on first, otherwise the manager is never given the call.
        KoinContextHandler.get().get<PatientAppPreferences>().isTelevisitEnabled = true
        // Reading currentCall creates the manager here on the main thread, so its timers are
        // posted to the main looper that waitFor idles.
        manager.currentCall
        // Camera and microphone are granted up front, so answering can open both without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val message = Bundle().apply {
            putString("type", "callStart")
            // The same room string is used by provider(), which puts the patient and the provider
            // in one room.
            putString("twilioToken", "patient@$room")
            // The caller's name arrives as a JSON string with first and last fields.
            putString("name", """{"first":"Grace","last":"Hopper"}""")
        }
        Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message))
        waitFor("the ringing call") { manager.currentCall != null }

        // The keyguard is locked before the activity is built, so the incoming call is handled as
        // it would be on a locked phone.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        // The factory's incoming-call intent is retargeted explicitly at NavActivity.
        val activity = Robolectric.buildActivity(NavActivity::class.java,
            TelevisitIntentFactory(app).createIncomingCallScreenIntent().setClass(app, NavActivity::class.java)).setup().get()
        waitFor("the incoming call screen") { activity.destination() == R.id.incomingCallFragment }
        // The accept button is enabled only after setup, and clicking it while disabled would do
        // nothing.
        waitFor("the accept button") { activity.findViewById<Button>(R.id.acceptCall)?.isEnabled == true }
        return activity
    }

    /**
     * Returns null when the nav controller has no current destination yet.
     */
    private fun NavActivity.destination() = findNavController(R.id.nav_host_fragment).currentDestination?.id

    private fun answer(activity: NavActivity) {
        activity.findViewById<Button>(R.id.acceptCall).performClick()
        // Waits for both the call screen and a connected call. The !! throws if the call has
        // vanished, which ends the wait with a failure.
        waitFor("the ongoing call") { activity.destination() == R.id.ongoingCallFragment && manager.currentCall!!.isCallConnected() }
    }

    /** The provider joins the call's room with their camera on. */
    private fun provider(room: String): Room =
        Video.connect(app, ConnectOptions.Builder("provider@$room")
            .videoTracks(listOf(LocalVideoTrack.create(app, true, CameraCapturer(app, CameraCapturer.CameraSource.FRONT_CAMERA))!!))
            .build(), object : Room.Listener {
            // The callbacks are empty because the tests poll the room and the app's views instead.
            override fun onConnected(room: Room) {}
            override fun onConnectFailure(room: Room, twilioException: TwilioException) {}
            override fun onReconnecting(room: Room, twilioException: TwilioException) {}
            override fun onReconnected(room: Room) {}
            override fun onDisconnected(room: Room, twilioException: TwilioException?) {}
            override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {}
            override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {}
        })

    @Test
    fun answeringAVisitJoinsTheProvidersRoom() {
        val activity = ring("visit-9")
        answer(activity)
        val provider = provider("visit-9")
        // The remote video view becomes visible once the provider's track reaches the patient.
        waitFor("the provider's video") { activity.findViewById<View>(R.id.participantVideoView).visibility == View.VISIBLE }
        // With the provider's camera on, the video takes the place of their name.
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.participantName).visibility)
        // Not signed in, the call's menu offers no Resources tab, which the main screen would not have.
        val menu = allFragments(activity.supportFragmentManager).filterIsInstance<OngoingCallFragment>().first()
            .requireView().findViewById<Toolbar>(R.id.toolbar).menu
        // The call's toolbar menu holds exactly tasks, rewards and profile, in that order.
        assertEquals(listOf(R.id.menu_tasks, R.id.menu_rewards, R.id.menu_profile), (0 until menu.size()).map { menu.getItem(it).itemId })

        activity.findViewById<View>(R.id.ongoingcallMuteTextView).performClick()
        // The mute control toggles the microphone of the manager's current call, which the wait
        // reads back.
        waitFor("mute") { !manager.currentCall!!.isLocalMicEnabled }

        // The provider leaving the room ends the patient's call, and the manager then clears
        // currentCall.
        provider.disconnect()
        waitFor("the end of the call") { manager.currentCall == null }
        assertNull(manager.currentCall)
    }

    @Test
    fun decliningARingingVisitEndsIt() {
        val activity = ring("visit-7")
        activity.findViewById<Button>(R.id.declineCall).performClick()
        waitFor("the end of the call") { manager.currentCall == null && activity.destination() != R.id.incomingCallFragment }
        // The ringing notification goes, and no missed call follows once the 30 seconds are up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        // Comparing channel ids against an empty list means a failure shows which channels still
        // had notifications.
        assertEquals(emptyList<String>(), shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.map { it.channelId })
    }

    /**
     * During a signed-in participant's call: flip camera, video off, speaker routing, leaving for
     * the tasks tab and returning through the banner, with the camera left as it was.
     */
    @Test
    fun theCallControlsReachTheRoomAndTheBannerLeadsBackToTheCall() {
        // Signing in first gives the server a participant whose scheduled visit the repository
        // check finds.
        signedIn()
        // The participant's scheduled visit is among the server's events.
        assertTrue(runBlocking { KoinContextHandler.get().get<TelevisitRepository>().checkForScheduledCallList() })
        val activity = ring("visit-5")
        answer(activity)
        val provider = provider("visit-5")
        // Waits until the provider sees a participant with a video track, so the patientCamera
        // lookup below cannot fail.
        waitFor("the provider") { provider.remoteParticipants.firstOrNull()?.videoTracks?.isNotEmpty() == true }
        // A lambda, so every call reads the track's current capturer and enabled state.
        val patientCamera = { provider.remoteParticipants.first().videoTracks.first() as LocalVideoTrack }

        activity.findViewById<View>(R.id.ongoingcallFlipImg).performClick()
        // The flip takes effect on the click itself, so this assertion needs no wait.
        assertEquals(CameraCapturer.CameraSource.BACK_CAMERA, patientCamera().capturer.cameraSource)
        activity.findViewById<View>(R.id.ongoingcallPauseImg).performClick()
        waitFor("video off") { activity.findViewById<View>(R.id.ongoingcallPauseLayer).visibility == View.VISIBLE }
        // Pausing shows the pause layer and disables the patient's video track.
        assertEquals(false, patientCamera().isEnabled)

        // The phone speaker carries the call until a headset is plugged in.
        val audio = app.getSystemService(AudioManager::class.java)
        // The call starts on the speakerphone.
        assertTrue(audio.isSpeakerphoneOn)
        @Suppress("DEPRECATION")
        audio.isWiredHeadsetOn = true
        // The headset-plug broadcast makes the app route audio off the speaker, which the wait
        // observes.
        app.sendBroadcast(Intent(Intent.ACTION_HEADSET_PLUG))
        waitFor("the headset") { !audio.isSpeakerphoneOn }

        // Going to the tasks tab leaves the call connected and shows a banner on the main screen.
        activity.findViewById<View>(R.id.ongoingcallShowActivitiesButton).performClick()
        waitFor("the tasks tab") { activity.destination() == R.id.mainFragment }
        // The ?. lets the wait run before the main screen's banner view exists.
        waitFor("the banner") { activity.findViewById<View>(R.id.mainToOngoingCallBlock)?.visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.mainToOngoingCallButton).performClick()
        waitFor("the call screen") { activity.destination() == R.id.ongoingCallFragment }
        waitFor("video still off") { activity.findViewById<View>(R.id.ongoingcallPauseLayer)?.visibility == View.VISIBLE }
        // Returning through the banner keeps the video off, as it was left before leaving.
        assertEquals(false, manager.currentCall!!.isLocalVideoEnabled)
        assertTrue(manager.currentCall!!.isCallConnected())
    }
}
