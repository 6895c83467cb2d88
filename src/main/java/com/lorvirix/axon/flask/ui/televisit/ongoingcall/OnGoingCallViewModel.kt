/*
 * Runs the ongoing televisit call screen. It passes call state from the manager's current call to
 * the UI as one-shot events, and sends UI actions back to the call or the manager. The host calls
 * onCreate first, which registers a receiver for headset and Bluetooth changes and for the
 * notification's end-call action. The host then calls attachVideo, which hands the renderers to
 * restoreCall with this object as listener, so later participant callbacks can add or remove the
 * remote renderer. onResume and onPause restore and release the camera, using
 * previousLocalVideoState, which pauseOrResumeVideo keeps current.
 */
package com.lorvirix.axon.flask.ui.televisit.ongoingcall

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.lorvirix.axon.flask.environmentpicker.base.SingleLiveEvent
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.televisit.TelevisitCallImpl
import com.lorvirix.axon.flask.televisit.TelevisitCallListener
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.televisit.TelevisitIntentServiceStarter
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.twilio.video.VideoRenderer
import com.twilio.video.VideoTrack

class OnGoingCallViewModel(
    val context: Application,
    private val userRepository: UserRepository,
    private val televisitManager: TelevisitManager,
    private val televisitIntentFactory: TelevisitIntentFactory,
    private val televisitIntentServiceStarter: TelevisitIntentServiceStarter
) : AndroidViewModel(context), TelevisitCallListener {

    companion object {
        const val TAG = "OnGoingCallViewModel"
    }

    /**
     * Remote renderer saved by attachVideo. It stays null until then, so participant callbacks
     * that arrive earlier attach or detach no renderer.
     */
    private var otherVideo: VideoRenderer? = null

    val callEndedEvent = SingleLiveEvent<Unit>()
    val participantDisconnectEvent = SingleLiveEvent<Unit>()
    val participantConnectEvent = SingleLiveEvent<Unit>()
    val callContinueLoadingEvent = SingleLiveEvent<Unit>()
    val checkPermissionsEvent = SingleLiveEvent<Unit>()
    val toggleAudioEvent = SingleLiveEvent<Boolean>()
    val otherParticipantCameraEnableEvent = SingleLiveEvent<Boolean>()
    val launchLoginEvent = SingleLiveEvent<Int>()
    val launchMainActivityEvent = SingleLiveEvent<Int>()
    val launchInitialConfigurationEvent = SingleLiveEvent<Int>()
    val videoEnableEvent = SingleLiveEvent<Boolean>()
    val showEndCallWarningEvent = SingleLiveEvent<Unit>()

    /**
     * Chooses the destination by login state only, and passes openingTab unchanged to whichever
     * launch event fires.
     */
    fun gotoScreen(openingTab: Int) {
        if (userRepository.isUserLoggedIn()) {
            launchMainActivityEvent.postValue(openingTab)
        } else {
            launchInitialConfigurationEvent.postValue(openingTab)
        }
    }

    // Headset changes re-route audio; the notification action asks to confirm ending the call
    private val callIntentReceiver = object : BroadcastReceiver() {
        // These three actions match the ones added in registerReceivers. Any other action that
        // reaches onReceive falls through to the end-call string check below.
        val headsetActions: Set<String> = setOf(Intent.ACTION_HEADSET_PLUG, BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED)

        override fun onReceive(context: Context, intent: Intent) {
            if (headsetActions.contains(intent.action)) {
                televisitManager.enableOrDisablePhoneSpeaker()
            } else if (intent.action == "endCallFromNotification") {
                showEndCallWarningEvent.postValue(Unit)
            }
        }
    }

    fun getCurrentCall(): TelevisitCallImpl? = televisitManager.currentCall

    private fun registerReceivers() {
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_HEADSET_PLUG)
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        filter.addAction("endCallFromNotification")
        // From Android 13 on, registration takes an export flag. RECEIVER_NOT_EXPORTED limits
        // delivery to system broadcasts and broadcasts from this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(callIntentReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(callIntentReceiver, filter)
        }
    }

    /**
     * With no current call, nothing is saved or restored. The remote renderer is kept so later
     * participant callbacks can attach or detach it.
     */
    fun attachVideo(localVideo: VideoRenderer, otherVideo: VideoRenderer) {
        if (getCurrentCall() != null) {
            this.otherVideo = otherVideo
            getCurrentCall()?.restoreCall(localVideo, otherVideo, this@OnGoingCallViewModel)
        }
    }

    override fun onStartCall() {
        Log.d(TAG, "*** onStartCall")
    }

    override fun onParticipantConnected(videoTrack: VideoTrack) {
        participantConnectEvent.postValue(Unit)
        otherVideo?.let { videoTrack.addRenderer(it) }
    }

    override fun onParticipantTurnOffOnCamera(isCameraOn: Boolean) {
        otherParticipantCameraEnableEvent.postValue(isCameraOn)
    }

    /**
     * When the other participant leaves, this side ends too. The UI gets
     * participantDisconnectEvent first, then callEndedEvent from callEnded.
     */
    override fun onParticipantDisconnected(participantIdentity: String, videoTrack: VideoTrack) {
        participantDisconnectEvent.postValue(Unit)
        otherVideo?.let { videoTrack.removeRenderer(it) }
        callEnded()
    }

    override fun onEndCall() {
        Log.d(TAG, "*** onEndCall")
    }

    override fun onMicStatusChanged(isMicEnabled: Boolean) {
        Log.d(TAG, "*** onMicStatusChanged $isMicEnabled")
        toggleAudioEvent.postValue(isMicEnabled)
    }

    override fun onError(error: String) {
        Log.d(TAG, "*** onError")
    }

    override fun callHasBeenMissed() {
        Log.d(TAG, "*** callHasBeenMissed")
    }

    /**
     * A true flag posts the end-call warning before anything else. The loading event is posted
     * only if a call exists, but receivers are registered in every case.
     */
    fun onCreate(endCallFromNotification: Boolean = false) {
        if (endCallFromNotification) {
            showEndCallWarningEvent.postValue(Unit)
        }

        if (getCurrentCall() != null) {
            callContinueLoadingEvent.postValue(Unit)
        }

        registerReceivers()
    }

    fun onResume() {
        Log.d(TAG, "*** onResume")
        // Reapplies the saved video state to both the UI and the call, undoing the releaseCamera
        // done in onPause. The permission check is requested only when a call exists.
        getCurrentCall()?.let { currentCall ->
            videoEnableEvent.postValue(currentCall.previousLocalVideoState)
            currentCall.enableLocalVideo(currentCall.previousLocalVideoState)
            checkPermissionsEvent.postValue(Unit)
        }
    }

    fun onPause() {
        Log.d(TAG, "*** onPause")
        getCurrentCall()?.releaseCamera()
    }

    override fun onCleared() {
        super.onCleared()
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, for example when onCreate never ran. Catching it lets clearing finish.
        try {
            context.unregisterReceiver(callIntentReceiver)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Toggles first and then reads isLocalVideoEnabled, so the UI and the saved state both get the
     * new value. Saving it makes the next onResume restore this choice rather than a stale one.
     */
    fun pauseOrResumeVideo() {
        getCurrentCall()?.let { currentCall ->
            currentCall.enableOrDisableLocalVideo()
            videoEnableEvent.postValue(currentCall.isLocalVideoEnabled)
            currentCall.previousLocalVideoState = currentCall.isLocalVideoEnabled
        }
    }

    fun enableOrDisableLocalMic() {
        televisitManager.enableOrDisableAudio()
    }

    fun switchCamera() {
        televisitManager.flipCamera()
    }

    /**
     * The end-call intent is started before the UI is told, so the call is being torn down by the
     * time the screen reacts to callEndedEvent.
     */
    fun callEnded() {
        val intent = televisitIntentFactory.createEndCallIntent()
        televisitIntentServiceStarter.runIntent(context, intent)
        callEndedEvent.postValue(Unit)
    }
}
