/*
 * Drives one video call through its life. startCall creates the local microphone and camera
 * tracks, sets the speaker routing and joins the room. Room and participant callbacks then update
 * remoteVideoTrack and notify the two listeners, until endCall or a remote disconnect tears the
 * call down. Most members read the room field. endCall clears it before the SDK reports the
 * disconnect, which is how onDisconnected tells a local hang-up from a remote one. A screen that
 * attaches later passes its renderers to restoreCall, which replays the current video and mic
 * state.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.content.Context
import android.media.AudioManager
import android.util.Log
import com.twilio.video.CameraCapturer
import com.twilio.video.ConnectOptions
import com.twilio.video.LocalAudioTrack
import com.twilio.video.LocalVideoTrack
import com.twilio.video.RemoteParticipant
import com.twilio.video.Room
import com.twilio.video.TwilioException
import com.twilio.video.Video
import com.twilio.video.VideoRenderer
import com.twilio.video.VideoTrack

/**
 * One televisit call: the Twilio room joined with the call's token, the local camera and
 * microphone tracks and the audio routing. Room events go to the TelevisitRoomListener given to
 * startCall (the manager), call events to the screen's TelevisitCallListener.
 */
class TelevisitCallImpl(
    private val token: String,
    val participantName: String?,
    private val application: Application
) : TelevisitCall, Room.Listener, RemoteParticipant.Listener {

    companion object {
        const val TAG = "TelevisitCall"
    }

    var listener: TelevisitCallListener? = null
    /**
     * Whether the camera track starts enabled when startCall creates it; it stays true unless a
     * caller changes it first.
     */
    var previousLocalVideoState = true

    private var roomListener: TelevisitRoomListener? = null
    private var room: Room? = null
    /**
     * Set by startCall and never cleared, so status and isCallDisconnected can tell "not started
     * yet" from "ended".
     */
    private var started = false
    private var cameraCapturer: CameraCapturer? = null
    private var localAudioTrack: LocalAudioTrack? = null
    private var localVideoTrack: LocalVideoTrack? = null
    private var localVideoView: VideoRenderer? = null
    private var remoteVideoTrack: VideoTrack? = null
    private val audioManager = application.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Audio state that restoreAudio puts back. These defaults apply if
     * savePreviousAudioModeAndRequestAudioFocus was never called.
     */
    private var previousAudioMode = AudioManager.MODE_NORMAL
    private var previousMicrophoneMute = false

    /**
     * Before startCall there is no room and started is false, which gives "RINGING". Once endCall
     * or a failed connect clears the room, it reads DISCONNECTED. Otherwise it is the SDK's room
     * state name, for example CONNECTING.
     */
    override val status: String
        get() = room?.state?.name ?: if (started) Room.State.DISCONNECTED.name else "RINGING"

    override fun startCall(applicationContext: Application, televisitRoomListener: TelevisitRoomListener) {
        Log.d(TAG, "*** startCall")
        roomListener = televisitRoomListener
        started = true
        // Tracks are created before connecting so ConnectOptions publishes them on join;
        // listOfNotNull leaves out a track that is null.
        localAudioTrack = LocalAudioTrack.create(applicationContext, true)
        createLocalVideoTrack(previousLocalVideoState)
        enableOrDisablePhoneSpeaker()
        // The returned Room is held at once, while its state changes and participants arrive later
        // through this object's Room.Listener callbacks.
        room = Video.connect(
            applicationContext,
            ConnectOptions.Builder(token)
                .audioTracks(listOfNotNull(localAudioTrack))
                .videoTracks(listOfNotNull(localVideoTrack))
                .build(),
            this
        )
        listener?.onStartCall()
    }

    override fun restoreCall(
        localVideoView: VideoRenderer,
        distantVideoView: VideoRenderer,
        listener: TelevisitCallListener
    ) {
        this.listener = listener
        this.localVideoView = localVideoView
        // With no local track (camera released), only the view is kept; a later enableLocalVideo
        // attaches the new track to it.
        localVideoTrack?.addRenderer(localVideoView)
        // A participant already in the room is handed to the screen again.
        remoteVideoTrack?.let { listener.onParticipantConnected(it) }
        listener.onMicStatusChanged(isLocalMicEnabled)
    }

    fun endCall() {
        Log.d(TAG, "*** endCall")
        // room is nulled right after disconnect so the onDisconnected that follows is ignored.
        room?.disconnect()
        room = null
        releaseCamera()
        localAudioTrack?.release()
        localAudioTrack = null
        restoreAudio()
        listener?.onEndCall()
    }

    override fun callMissed() {
        // A missed call never joined a room, so only the audio settings are put back.
        restoreAudio()
        listener?.callHasBeenMissed()
    }

    override fun enableOrDisableLocalVideo() {
        // With no track, isLocalVideoEnabled is false, so a toggle then creates an enabled track.
        enableLocalVideo(!isLocalVideoEnabled)
    }

    override fun enableLocalVideo(isEnable: Boolean) {
        // No track exists before startCall or after releaseCamera. In that case a new one is
        // created in the wanted state, attached to the screen's renderer and published when the
        // room has a local participant. Otherwise the existing track is only enabled or disabled.
        if (localVideoTrack == null) {
            createLocalVideoTrack(isEnable)
            localVideoTrack?.let { track ->
                localVideoView?.let { track.addRenderer(it) }
                room?.localParticipant?.publishTrack(track)
            }
        } else {
            localVideoTrack?.enable(isEnable)
        }
    }

    override fun enableOrDisableLocalMic() {
        // Does nothing without an audio track; the listener gets the state read back after the
        // change.
        localAudioTrack?.let {
            it.enable(!it.isEnabled)
            listener?.onMicStatusChanged(it.isEnabled)
        }
    }

    override fun switchCamera() {
        // Does nothing until startCall or enableLocalVideo has created the capturer.
        cameraCapturer?.switchCamera()
    }

    /**
     * The phone speaker is used unless a headset (wired or Bluetooth) carries the call.
     */
    fun enableOrDisablePhoneSpeaker() {
        @Suppress("DEPRECATION")
        audioManager.isSpeakerphoneOn = !audioManager.isWiredHeadsetOn && !audioManager.isBluetoothA2dpOn
    }

    fun savePreviousAudioModeAndRequestAudioFocus() {
        // Mode and mute are read before the mode is switched, so restoreAudio returns to what was
        // set before the call.
        previousAudioMode = audioManager.mode
        previousMicrophoneMute = audioManager.isMicrophoneMute
        @Suppress("DEPRECATION")
        audioManager.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
    }

    fun releaseCamera() {
        // The renderer is detached before the track is released. The capturer is kept, so a new
        // track reuses the same camera.
        localVideoTrack?.let { track ->
            localVideoView?.let { track.removeRenderer(it) }
            track.release()
        }
        localVideoTrack = null
    }

    override fun isCallConnected(): Boolean = room?.state == Room.State.CONNECTED

    override val isCallConnecting: Boolean
        get() = room?.state == Room.State.CONNECTING

    /**
     * CONNECTING and RECONNECTING count as in progress. A null room, as before connecting, after
     * endCall or after a failed connect, does not.
     */
    override fun isCallInProgress(): Boolean = room != null && room?.state != Room.State.DISCONNECTED

    override val isCallDisconnected: Boolean
        get() = started && !isCallInProgress()

    override val isLocalMicEnabled: Boolean
        get() = localAudioTrack?.isEnabled ?: false

    override val isLocalVideoEnabled: Boolean
        get() = localVideoTrack?.isEnabled ?: false

    override fun hasCallStarted(): Boolean = started

    override fun getOtherParticipantName(): String? = participantName

    private fun createLocalVideoTrack(enabled: Boolean) {
        // The first track uses the front camera. Later tracks reuse the same capturer, so they
        // keep the camera chosen by switchCamera.
        val capturer = cameraCapturer ?: CameraCapturer(application, CameraCapturer.CameraSource.FRONT_CAMERA)
        cameraCapturer = capturer
        localVideoTrack = LocalVideoTrack.create(application, enabled, capturer)
    }

    @Suppress("DEPRECATION")
    private fun restoreAudio() {
        audioManager.mode = previousAudioMode
        audioManager.isMicrophoneMute = previousMicrophoneMute
        audioManager.abandonAudioFocus(null)
    }

    /* Room.Listener */

    override fun onConnected(room: Room) {
        Log.d(TAG, "*** onConnected ${room.name}")
        // Participants already in the room when joining get no onParticipantConnected, so they are
        // added here.
        room.remoteParticipants.forEach { addParticipant(it) }
        roomListener?.onConnectedToRoom()
    }

    override fun onConnectFailure(room: Room, twilioException: TwilioException) {
        // Clearing room makes status read DISCONNECTED and isCallInProgress false.
        this.room = null
        roomListener?.onRoomConnectError()
        listener?.onError(twilioException.message)
    }

    override fun onReconnecting(room: Room, twilioException: TwilioException) {
        roomListener?.onReconnecting()
    }

    override fun onReconnected(room: Room) {
        roomListener?.onReconnected()
    }

    override fun onDisconnected(room: Room, twilioException: TwilioException?) {
        Log.d(TAG, "*** onDisconnected ${twilioException?.message}")
        // Only the room this call still holds is handled; after endCall room is null, so a locally
        // ended call stops here.
        if (this.room !== room) return
        // A disconnect that carries an error also reaches the screen as an error.
        twilioException?.let { listener?.onError(it.message) }
        roomListener?.onCallEndedRemotely()
        // Ends the call as a hang-up does, so the manager also clears it and its notifications.
        TelevisitIntentServiceStarter().runIntent(application, TelevisitIntentFactory(application).createEndCallIntent())
    }

    override fun onParticipantConnected(room: Room, remoteParticipant: RemoteParticipant) {
        addParticipant(remoteParticipant)
    }

    override fun onParticipantDisconnected(room: Room, remoteParticipant: RemoteParticipant) {
        // The track is taken and cleared before anyone is notified. The screen hears of the
        // disconnect only if a remote video track was held.
        val track = remoteVideoTrack
        remoteVideoTrack = null
        roomListener?.onCallEndedRemotely()
        track?.let { listener?.onParticipantDisconnected(remoteParticipant.identity, it) }
    }

    private fun addParticipant(remoteParticipant: RemoteParticipant) {
        // Setting the listener routes this participant's later video-track events here. Only the
        // first track already listed is passed on, as if it had just been subscribed.
        remoteParticipant.setListener(this)
        remoteParticipant.videoTracks.firstOrNull()?.let { onVideoTrackSubscribed(remoteParticipant, it) }
    }

    /* RemoteParticipant.Listener */

    override fun onVideoTrackSubscribed(participant: RemoteParticipant, track: VideoTrack) {
        // Sends the track to the screen, then its current enabled state, so a camera that is
        // already off shows as off.
        remoteVideoTrack = track
        listener?.onParticipantConnected(track)
        listener?.onParticipantTurnOffOnCamera(track.isEnabled)
    }

    override fun onVideoTrackUnsubscribed(participant: RemoteParticipant, track: VideoTrack) {
        // Only the held track is cleared; the screen is told the camera is off either way.
        if (remoteVideoTrack == track) remoteVideoTrack = null
        listener?.onParticipantTurnOffOnCamera(false)
    }

    override fun onVideoTrackEnabled(participant: RemoteParticipant, track: VideoTrack) {
        listener?.onParticipantTurnOffOnCamera(true)
    }

    override fun onVideoTrackDisabled(participant: RemoteParticipant, track: VideoTrack) {
        listener?.onParticipantTurnOffOnCamera(false)
    }
}
