/*
 * Manages a single televisit call at a time. An incoming-call event creates a TelevisitCallImpl,
 * starts ringing and vibration, and arms a 30-second timer that turns an unanswered call into a
 * missed call. joinCall, endCall and missedCall each stop the alert, cancel timers, and clear or
 * keep currentCall, while currentCallState publishes whether a call is active. The manager passes
 * itself to startCall as the room listener, so it receives connect, reconnect and remote-end
 * events; these drive a second 30-second timer that warns about, and finally reports, a lost
 * connection. All notifications go through the injected TelevisitNotificationManager.
 */
package com.lorvirix.axon.flask.televisit

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.CountDownTimer
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.utils.isRingerModeSilent
import com.lorvirix.axon.flask.utils.isRingerOn
import org.koin.core.KoinComponent
import org.koin.core.inject

class TelevisitManagerImpl(
    private val televisitIntentFactory: TelevisitIntentFactory
) : TelevisitManager, TelevisitRoomListener, KoinComponent {

    companion object {
        const val TAG = "TvManager"
    }

    /* *********************
               VARS
    ***********************/

    /* -------------------
            Audio
    ---------------------*/
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null
    /**
     * The default ringtone URI is resolved once, when the manager is built, and is reused for
     * every incoming call.
     */
    private val callRingtone = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    /**
     * This is an Android waveform of alternating off/on durations in milliseconds, starting with 0
     * ms off. startVibrator passes repeat index 5, so after the first pass the pattern loops from
     * index 5 until vibrator.cancel() is called.
     */
    private val vibratorPattern = longArrayOf(0, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000)

    /* -------------------
            Call Timers
    ---------------------*/
    private val callMissedCountDownTimer = MissedCallCountDownTimer()
    /**
     * This timer is started by onReconnecting and cancelled by onReconnected or joinCall; if
     * neither cancels it within 30 seconds, the call is reported as ended due to connection.
     */
    private val noNetworkReconnectingCountDownTimer = NoNetworkCallCountDownTimer()

    /* -------------------
            Others
    ---------------------*/
    var missedCallNotificationProcessed = false

    /* *********************
            OBJECTS
    ***********************/
    override var currentCall: TelevisitCallImpl? = null

    /**
     * Values are set with postValue, so they reach observers on the main thread, and several posts
     * made before dispatch collapse into the last one.
     */
    override val currentCallState: MutableLiveData<Boolean> = MutableLiveData()

    @VisibleForTesting
    val televisitNotificationManager: TelevisitNotificationManager by inject()

    /* *********************
            FUNCTIONS
    ***********************/
    override fun incomingCall(application: Application, token: String, participantName: String?) {
        Log.d(TAG, "*** TM.INCOMING CALL")
        televisitNotificationManager.run {
            cleanAllNotifications()
        }

        // A second push that arrives while a call exists, or one with a blank token, creates
        // nothing and starts no ringing. The notification cleanup above and the flag reset below
        // still run in that case.
        if (currentCall == null && token.isNotBlank()) {
            currentCall = createNewTelevisitCall(
                token = token,
                participantName = participantName,
                application = application
            )

            // On Q and later, the incoming call is surfaced as a notification; on older versions,
            // the incoming-call screen is started directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                televisitNotificationManager.showIncomingCallNotification()
            } else {
                application.startActivity(televisitIntentFactory.createIncomingCallScreenIntent())
            }

            startVibrationAndSound(application)
            // If neither joinCall, endCall nor missedCall cancels this timer first, its onFinish
            // calls missedCall after 30 seconds.
            callMissedCountDownTimer.start()
        } else {
            Log.d(TAG, "*** TM.INCOMING CALL: Ignored! Call in progress")
        }

        // Re-arming the flag allows displayMissedCallNotificationIfPossible to show one
        // missed-call notification for this push, whether or not the push was ignored.
        missedCallNotificationProcessed = false
    }

    override fun joinCall(application: Application, isFromNotification: Boolean) {
        Log.d(TAG, "*** TM.JOIN CALL currentTelevisitCall: {currentTelevisitCall}")
        televisitNotificationManager.cleanAllNotifications()
        stopVibrationAndSound()
        callMissedCountDownTimer.cancel()
        noNetworkReconnectingCountDownTimer.cancel()

        currentCall?.let {
            // When the accept comes from a notification, only the incoming-call screen is opened
            // with acceptCall = true. The call is not started here, and currentCallState is left
            // unchanged.
            if (isFromNotification) {
                application.startActivity(televisitIntentFactory.createIncomingCallScreenIntent(acceptCall = true))
            } else {
                it.startCall(application, this)
                currentCallState.postValue(true)
            }
        }
    }

    override fun endCall() {
        Log.d(TAG, "*** TM.END CALL")
        callMissedCountDownTimer.cancel()
        televisitNotificationManager.cleanAllNotifications(
            removeMissedCallNotification = false,
            removeCallEndNotification = false
        )

        stopVibrationAndSound()

        // currentCall is cleared and false is posted before the call's own endCall runs, so a
        // later missedCall or incomingCall no longer sees this call. Missed-call and call-ended
        // notifications are kept by the cleanup above.
        currentCall?.let {
            currentCall = null
            currentCallState.postValue(false)
            it.endCall()
        }
    }

    override fun missedCall() {
        Log.d(TAG, "*** MISSED_CALL")
        televisitNotificationManager.cleanAllNotifications(
            removeMissedCallNotification = true,
            removeCallEndNotification = false
        )

        currentCall?.let {
            // A call that is already connected is left alone. This covers the missed-call timer
            // firing, or a missed-call push arriving, after the user has joined.
            if (!it.isCallInProgress()) {
                callMissedCountDownTimer.cancel()

                // Without a listener the missed call notification is shown right away.
                if (it.listener == null) {
                    displayMissedCallNotificationIfPossible()
                }

                currentCall = null
                currentCallState.postValue(false)
                it.callMissed()
                stopVibrationAndSound()
            } else
                Log.d(TAG, "*** MESSAGE NOT PROCESSED. Call already in progress.")
        } ?: run {
            // No current call: still show the missed call notification.
            Log.d(TAG, "*** MESSAGE NOT PROCESSED. No current call.")
            displayMissedCallNotificationIfPossible()
        }
    }

    override fun flipCamera() {
        currentCall?.switchCamera()
    }

    override fun enableOrDisableAudio() {
        currentCall?.let {
            it.enableOrDisableLocalMic()
            televisitNotificationManager.showOngoingCallNotification()
        }
    }

    override fun enableOrDisablePhoneSpeaker() {
        currentCall?.enableOrDisablePhoneSpeaker()
    }

    /**
     * This is called through the listener that joinCall passes to startCall.
     */
    override fun onConnectedToRoom() {
        currentCallState.postValue(true)
        televisitNotificationManager.showOngoingCallNotification()
    }

    override fun onReconnected() {
        Log.d(TAG, "*** onReconnected")
        currentCallState.postValue(true)
        televisitNotificationManager.cleanSecondaryNotification()
        noNetworkReconnectingCountDownTimer.cancel()
    }

    override fun onReconnecting() {
        Log.d(TAG, "*** onReconnecting")
        noNetworkReconnectingCountDownTimer.start()
    }

    /**
     * This only drops the reference and publishes false. Ringing, timers and notifications are not
     * touched here.
     */
    override fun onRoomConnectError() {
        Log.d(TAG, "*** onRoomConnectError()")
        currentCall = null
        currentCallState.postValue(false)
    }

    override fun onCallEndedRemotely() {
        televisitNotificationManager.showCallEndedByProviderNotification()
    }

    private fun createNewTelevisitCall(
        token: String,
        participantName: String?,
        application: Application
    ) = TelevisitCallImpl(
        token,
        participantName,
        application
    )

    private fun displayMissedCallNotificationIfPossible() {
        Log.d(TAG, "*** displayMissedCallNotificationIfPossible() missedCallNotificationProcessed: $missedCallNotificationProcessed")
        // Show the missed call notification only once until the next incoming call.
        if (!missedCallNotificationProcessed) {
            televisitNotificationManager.showMissedCallNotification()
            missedCallNotificationProcessed = true
        }
    }

    @VisibleForTesting
    fun startVibrationAndSound(application: Application) {
        // The previous audio mode is saved and audio focus requested whatever the ringer mode.
        currentCall?.savePreviousAudioModeAndRequestAudioFocus()

        // The branches are checked in order. A silent ringer gives no ringtone and no vibration,
        // ringer-on gives both, and any other mode (vibrate) gives vibration only.
        when {
            // No sound.
            application.isRingerModeSilent() -> {
                // Do nothing.
            }

            application.isRingerOn() -> {
                // An existing ringtone is replayed only if it is stopped. stopVibrationAndSound
                // sets the field to null only when the ringtone was playing, so a stopped one can
                // still be reused here.
                ringtone?.let {
                    if (!it.isPlaying) {
                        it.play()
                    }
                } ?: kotlin.run {
                    initAndStartRingtone(application)
                }

                vibrator?.let {
                    startVibrator()
                } ?: kotlin.run {
                    initAndStartVibrator(application)
                }

            }

            else -> {
                vibrator?.let {
                    startVibrator()
                } ?: kotlin.run {
                    initAndStartVibrator(application)
                }
            }
        }
    }

    private fun initAndStartRingtone(context: Application) {
        ringtone = RingtoneManager.getRingtone(context, callRingtone)?.apply {
            // Ringtone.isLooping exists only from P onwards; on older versions the ringtone is not
            // set to loop.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                isLooping = true
            }

            play()
        }
    }

    private fun initAndStartVibrator(context: Application?) {
        vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        startVibrator()
    }

    @SuppressLint("MissingPermission")
    private fun startVibrator() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches use repeat index 5 on the same pattern, so the vibration continues
            // until cancel().
            vibrator?.vibrate(VibrationEffect.createWaveform(vibratorPattern, 5))
        } else {
            @Suppress("DEPRECATION")
            vibrator?.vibrate(vibratorPattern, 5)
        }
    }

    @SuppressLint("MissingPermission")
    private fun stopVibrationAndSound() {
        vibrator?.cancel()
        ringtone?.let {
            if (it.isPlaying) {
                it.stop()
                // The field is reset only when the ringtone was actually playing, so the next call
                // either builds a new Ringtone or reuses the stopped one.
                ringtone = null
            }
        }
    }

    /**
     * This is an inner class so that onFinish can call the outer missedCall; the timer runs for 30
     * seconds with 1-second ticks.
     */
    inner class MissedCallCountDownTimer : CountDownTimer(30 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            Log.d(TAG, "*** MissedCallCountDowndownTimer.remainingTime: $millisUntilFinished")
        }

        override fun onFinish() {
            Log.d(TAG, "*** MissedCallCountDowndownTimer.finished()")
            missedCall()
        }
    }

    inner class NoNetworkCallCountDownTimer : CountDownTimer(30 * 1000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            // Ticks arrive near 30000, 29000, 28000 ms left and so on. Usually only the tick near
            // 25000 ms, about five seconds after onReconnecting, lands in the window, unless
            // onReconnected cancels the timer first.
            Log.d(TAG, "*** NoNetworkCallCountDowndownTimer.remainingTime: $millisUntilFinished")
            // The reconnecting alert is shown only between 24 and 26 seconds left of the 30,
            // so short connection drops show no alert.
            if (millisUntilFinished in 24001..25999) {
                televisitNotificationManager.showCallReconnectingNotification()
            }
        }

        override fun onFinish() {
            Log.d(TAG, "*** NoNetworkCallCountDowndownTimer.finished()")
            televisitNotificationManager.run {
                // The reconnecting alert is replaced by a call-ended-due-to-connection
                // notification; currentCall itself is not cleared here.
                cleanSecondaryNotification()
                showCallEndedDueToConnectionNotification()
            }
        }
    }
}
