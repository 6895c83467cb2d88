/*
 * Declares the contract for one video call built on Twilio Video renderers. A call is started with
 * the application context and a room listener. It is later restored onto a local and a distant
 * renderer with a call listener. It then offers camera, mic and camera-switch controls plus
 * connection-state checks.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import com.twilio.video.VideoRenderer

interface TelevisitCall {
    val status: String
    fun startCall(applicationContext: Application, televisitRoomListener: TelevisitRoomListener)
    fun restoreCall(
        localVideoView: VideoRenderer,
        distantVideoView: VideoRenderer,
        listener: TelevisitCallListener
    )

    /**
     * Toggles with no target state, unlike enableLocalVideo, which takes an explicit Boolean.
     */
    fun enableOrDisableLocalVideo()
    fun callMissed()
    fun enableLocalVideo(isEnable: Boolean)
    fun enableOrDisableLocalMic()
    fun switchCamera()
    fun isCallConnected(): Boolean
    val isCallConnecting: Boolean
    fun isCallInProgress(): Boolean
    val isCallDisconnected: Boolean
    val isLocalMicEnabled: Boolean
    val isLocalVideoEnabled: Boolean
    fun hasCallStarted(): Boolean
    fun getOtherParticipantName(): String?
}
