/*
 * Runs televisit call operations on the IntentService worker thread: onHandleIntent reads an
 * operation name from the intent extras, and processOperation hands it to TelevisitManager along
 * with the application, token or flags. On Android 8 and later, onCreate first puts the service in
 * the foreground with the call notification. After joining a call, or after toggling audio on a
 * connected call, the worker thread enters Looper.loop() so the service stays alive. A missed-call
 * operation quits that looper, and removing the app task ends the call.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.app.IntentService
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.util.Log
import androidx.annotation.VisibleForTesting
import org.koin.android.ext.android.inject
import java.io.Serializable

/**
 * The main service which gets called by the televisit when the required action needs to be performed.
 */
class TelevisitIntentService : IntentService("TelevisitIntentService") {

    @VisibleForTesting
    val televisitManager by inject<TelevisitManager>()

    @VisibleForTesting
    val televisitNotificationManager by inject<TelevisitNotificationManager>()

    @VisibleForTesting
    val applicationObject by inject<Application>()

    //prevent the intent service from finishing,
    //that way the service can be in memory to process the incoming notification
    //it should be quit with quitLooper
    private fun preventServiceFromFinishing() {
        // Because onHandleIntent does not return while this loop runs, IntentService does not stop
        // itself after the intent.
        Looper.loop()
    }

    private fun quitLooper() {
        // Quitting the worker thread's looper ends the loop started by
        // preventServiceFromFinishing; nothing happens if this thread has no looper.
        Looper.myLooper()?.quit()
    }

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "*** TIS.onCreate")
        // On these versions the channel must exist before the notification is posted, and a
        // service started in the foreground must call startForeground soon after starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            with(televisitNotificationManager) {
                createNotificationChannelIfNeeded()
                startForeground(
                    TelevisitNotificationManager.CALL_NOTIFICATION_ID,
                    createIntentServiceNotificationFromCurrentState()
                )
            }

        }
    }

    override fun onDestroy() {
        Log.d(TAG, "*** TIS.onDestroy()")
        super.onDestroy()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.d(TAG, "*** TIS.onTaskRemoved")
        televisitManager.endCall()
        super.onTaskRemoved(rootIntent)
    }

    override fun onHandleIntent(intent: Intent?) {
        Log.d(TAG, "*** TIS.onHandleWork! ${intent?.extras}")
        // Missing extras give a null operation, which falls through to the unsupported branch.
        // Operations are compared with enum names, so only a matching String value is dispatched.
        val operation: Serializable? =
            intent?.extras?.getSerializable("com.lorvirix.axon.flask.televisit.operation_type")
        processOperation(operation, if (intent != null) intent.extras else null)
    }

    fun processOperation(operation: Serializable?, bundle: Bundle?) {
        if (operation == TelevisitOperations.INCOMING_CALL.name) {
            Log.d(TAG, "*** TIS.INCOMING CALL")
            val roomToken: String =
                bundle?.getString("com.lorvirix.axon.flask.televisit.televisit_token") ?: ""
            // A blank token such as "  " skips the call. A missing participant name becomes "".
            if (roomToken.isNotBlank()) {
                televisitManager.incomingCall(
                    applicationObject,
                    roomToken,
                    bundle?.getString("com.lorvirix.axon.flask.televisit.participant_name") ?: ""
                )
            }
        } else if (operation == TelevisitOperations.JOIN_CALL.name) {
            Log.d(TAG, "*** TIS.JOIN CALL")
            val isFromNotification =
                bundle?.getBoolean("com.lorvirix.axon.flask.televisit.from_notification", false) ?: false

            televisitManager.joinCall(applicationObject, isFromNotification)

            preventServiceFromFinishing()
        } else if (operation == TelevisitOperations.END_CALL.name) {
            Log.d(TAG, "*** TIS.END CALL")
            televisitManager.endCall()
        } else if (operation == TelevisitOperations.MISSED_CALL.name) {
            Log.d(TAG, "*** TIS.MISSED CALL")
            televisitManager.missedCall()
            quitLooper()
        } else if (operation == TelevisitOperations.ENABLE_OR_DISABLE_AUDIO.name) {
            Log.d(TAG, "*** TIS.ENABLE_OR_DISABLE_AUDIO CALL")
            // Nothing happens without a connected current call, so the handler returns and the
            // service can finish.
            televisitManager.currentCall?.let { currentCall ->
                if (currentCall.isCallConnected()) {
                    televisitManager.enableOrDisableAudio()
                    preventServiceFromFinishing()
                }
            }
        } else {
            Log.d(TAG, "Unsupported Operation")
        }
    }

    companion object {
        const val TAG = "TvIntentService"
    }
}
