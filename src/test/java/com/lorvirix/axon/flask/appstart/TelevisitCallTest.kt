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
    private val manager get() = KoinContextHandler.get().get<TelevisitManager>()

    /** Runs the service intents the app started, each on a worker thread with a looper. */
    private fun runServiceIntents() {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val service = Robolectric.buildIntentService(TelevisitIntentService::class.java, intent).create().get()
            val worker = HandlerThread("TelevisitIntentService").apply { start() }
            // JOIN_CALL keeps its worker looping for the length of the call, as in the app.
            Handler(worker.looper).post {
                service.processOperation(intent.getStringExtra(TelevisitIntentFactory.OPERATION_TYPE), intent.extras)
            }
        }
    }

    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            runServiceIntents()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun answeringAVisitJoinsTheProvidersRoom() {
        KoinContextHandler.get().get<PatientAppPreferences>().isTelevisitEnabled = true
        manager.currentCall
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val message = Bundle().apply {
            putString("type", "callStart")
            putString("twilioToken", "patient@visit-9")
            putString("name", """{"first":"Grace","last":"Hopper"}""")
        }
        Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(message))
        waitFor("the ringing call") { manager.currentCall != null }

        // The call comes in while the phone is locked; the incoming-call notification opens
        // NavActivity with the INCOMING_CALL action.
        shadowOf(app.getSystemService(KeyguardManager::class.java)).setKeyguardLocked(true)
        val activity = Robolectric.buildActivity(NavActivity::class.java,
            TelevisitIntentFactory(app).createIncomingCallScreenIntent().setClass(app, NavActivity::class.java)).setup().get()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        waitFor("the incoming call screen") { nav.currentDestination?.id == R.id.incomingCallFragment }
        waitFor("the accept button") { activity.findViewById<Button>(R.id.acceptCall)?.isEnabled == true }
        activity.findViewById<Button>(R.id.acceptCall).performClick()
        waitFor("the ongoing call") { nav.currentDestination?.id == R.id.ongoingCallFragment && manager.currentCall!!.isCallConnected() }

        val providerLeft = mutableListOf<String>()
        val provider = Video.connect(app, ConnectOptions.Builder("provider@visit-9")
            .videoTracks(listOf(LocalVideoTrack.create(app, true, CameraCapturer(app, CameraCapturer.CameraSource.FRONT_CAMERA))!!))
            .build(), object : Room.Listener {
            override fun onConnected(room: Room) {}
            override fun onConnectFailure(room: Room, twilioException: TwilioException) {}
            override fun onReconnecting(room: Room, twilioException: TwilioException) {}
            override fun onReconnected(room: Room) {}
            override fun onDisconnected(room: Room, twilioException: TwilioException?) {}
            override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {}
            override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
                providerLeft.add(remoteParticipant.identity)
            }
        })
        waitFor("the provider's video") { activity.findViewById<View>(R.id.participantVideoView).visibility == View.VISIBLE }
        // With the provider's camera on, the video takes the place of their name.
        assertEquals(View.GONE, activity.findViewById<TextView>(R.id.participantName).visibility)

        activity.findViewById<View>(R.id.ongoingcallMuteTextView).performClick()
        waitFor("mute") { !manager.currentCall!!.isLocalMicEnabled }

        provider.disconnect()
        waitFor("the end of the call") { manager.currentCall == null }
        assertNull(manager.currentCall)
    }
}
