/*
 * Lists the callbacks a call reports to its listener. They cover start, end, a missed call and
 * errors, camera and mic changes, and participants joining or leaving with their Twilio video
 * tracks.
 */
package com.lorvirix.axon.flask.televisit

import com.twilio.video.VideoTrack

interface TelevisitCallListener {
    fun onEndCall()
    fun onStartCall()
    fun callHasBeenMissed()
    fun onParticipantTurnOffOnCamera(isCameraOn: Boolean)
    fun onMicStatusChanged(isMicEnabled: Boolean)
    fun onError(error: String)
    fun onParticipantConnected(videoTrack: VideoTrack)
    fun onParticipantDisconnected(
        participantIdentity: String,
        videoTrack: VideoTrack
    )
}
