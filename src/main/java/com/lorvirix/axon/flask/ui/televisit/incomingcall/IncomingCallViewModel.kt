/*
 * Backs the incoming-call screen. onCreate chooses between the ringing screen and the missed-call
 * dialog, and onResume and onPause attach and detach it as the current call's listener. Accept and
 * decline start TelevisitIntentService with a join or end intent. Results and call callbacks reach
 * the screen only as one-off events.
 */
package com.lorvirix.axon.flask.ui.televisit.incomingcall

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.televisit.TelevisitCallListener
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.televisit.TelevisitIntentServiceStarter
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.twilio.video.VideoTrack

/**
 * The ringing call's screen: it listens to the current call while shown, and hands accept and
 * decline to TelevisitIntentService as JOIN_CALL and END_CALL.
 */
class IncomingCallViewModel(
    val context: Application,
    private val televisitManager: TelevisitManager,
    private val televisitIntentFactory: TelevisitIntentFactory,
    private val televisitIntentServiceStarter: TelevisitIntentServiceStarter
) : AndroidViewModel(context), TelevisitCallListener {

    companion object {
        const val TAG = "IncomingCallViewModel"
    }

    val callErrorEvent = SingleLiveEvent<Unit>()
    val callAcceptedEvent = SingleLiveEvent<Unit>()
    val callEndedEvent = SingleLiveEvent<Unit>()
    val callStopLoadingEvent = SingleLiveEvent<Unit>()
    val callContinueLoadingEvent = SingleLiveEvent<Unit>()
    val callIsStartingEvent = SingleLiveEvent<Boolean>()
    val callHasBeenMissedEvent = SingleLiveEvent<Unit>()

    /**
     * Without a current call (missed or ended before the screen came up) the missed-call dialog
     * shows.
     */
    fun onCreate() {
        if (televisitManager.currentCall != null) {
            callContinueLoadingEvent.postValue(Unit)
        } else {
            callStopLoadingEvent.postValue(Unit)
            callHasBeenMissedEvent.postValue(Unit)
        }
    }

    /**
     * While the screen is shown it is the call's listener, so a missed call shows here rather than
     * as a notification.
     */
    fun onResume() {
        televisitManager.currentCall?.listener = this
    }

    fun onPause() {
        televisitManager.currentCall?.let {
            // Cleared only if it is still this view model, so a listener set by another screen in
            // the meantime stays.
            if (it.listener == this) it.listener = null
        }
    }

    fun callAccepted() {
        Log.d(TAG, "*** callAccepted")
        // callIsStartingEvent goes true before the join is requested and returns to false only
        // through onError.
        callIsStartingEvent.postValue(true)
        televisitIntentServiceStarter.runIntent(context, televisitIntentFactory.createJoinCallIntent(false))
        // Posted right after the service is started, not after the room connects.
        callAcceptedEvent.postValue(Unit)
    }

    fun callDeclined() {
        Log.d(TAG, "*** callDeclined")
        televisitIntentServiceStarter.runIntent(context, televisitIntentFactory.createEndCallIntent())
        // The screen closes at once; the service ends the call itself.
        callEndedEvent.postValue(Unit)
    }

    fun onCallError() {
        // An error on the screen ends the call the same way as declining it.
        callDeclined()
    }

    override fun onEndCall() {
        // Reached from TelevisitCallImpl.endCall while this screen is the call's listener.
        callEndedEvent.postValue(Unit)
    }

    override fun onStartCall() {
        Log.d(TAG, "*** onStartCall")
    }

    override fun callHasBeenMissed() {
        // Stops the loading state and shows the missed-call dialog, as onCreate does when there is
        // no call.
        callStopLoadingEvent.postValue(Unit)
        callHasBeenMissedEvent.postValue(Unit)
    }

    /**
     * Video and mic callbacks have no effect on the ringing screen.
     */
    override fun onParticipantTurnOffOnCamera(isCameraOn: Boolean) {}

    override fun onMicStatusChanged(isMicEnabled: Boolean) {}

    override fun onError(error: String) {
        Log.d(TAG, "*** onError $error")
        // Resets the starting state set in callAccepted and signals the error.
        callIsStartingEvent.postValue(false)
        callErrorEvent.postValue(Unit)
    }

    override fun onParticipantConnected(videoTrack: VideoTrack) {}

    override fun onParticipantDisconnected(participantIdentity: String, videoTrack: VideoTrack) {}
}
