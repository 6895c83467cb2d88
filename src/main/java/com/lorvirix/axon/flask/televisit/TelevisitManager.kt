package com.lorvirix.axon.flask.televisit

import android.app.Application
import androidx.lifecycle.MutableLiveData

/**
 * The main interface to process incoming calls
 */
interface TelevisitManager {


    /**
     * Current active com.lorvirix.axon.flask.televisit.TelevisitCallImpl
     */
    var currentCall: TelevisitCallImpl?

    /**
     * LiveData which communicates modifications in the currentCallState
     */
    val currentCallState: MutableLiveData<Boolean>

    /**
     * The service passes an empty name when none is supplied.
     */
    fun incomingCall(application: Application, token: String, participantName: String?)

    /**
     * Callers that omit isFromNotification get false.
     */
    fun joinCall(application: Application, isFromNotification: Boolean = false)
    fun missedCall()
    fun enableOrDisableAudio()
    fun endCall()
    fun flipCamera()
    fun enableOrDisablePhoneSpeaker()
}
