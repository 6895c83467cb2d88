/*
 * Builds the Intents that drive televisit work. Operation intents target TelevisitIntentService
 * explicitly. Each carries its TelevisitOperations name under OPERATION_TYPE, plus any extras for
 * that operation, stored under this class's key constants. Screen intents instead use implicit
 * actions for the ongoing-call and incoming-call screens, with flags that reuse an existing
 * screen.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.content.Intent
import android.util.Log

class TelevisitIntentFactory(val context: Application) {

    /**
     * Names the component explicitly, so each operation goes straight to TelevisitIntentService
     * rather than being resolved by action.
     */
    private fun createBaseIntent(): Intent {
        return Intent(context, TelevisitIntentService::class.java)
    }

    companion object {
        /**
         * Whoever reads these extras must look them up with these same constants; changing a value
         * breaks that lookup.
         */
        const val OPERATION_TYPE = "com.lorvirix.axon.flask.televisit.operation_type"
        const val PARTICIPANT_NAME = "com.lorvirix.axon.flask.televisit.participant_name"
        const val TELEVISIT_TOKEN = "com.lorvirix.axon.flask.televisit.televisit_token"
        const val IS_FROM_NOTIFICATION = "com.lorvirix.axon.flask.televisit.from_notification"
        private const val EXTRA_START_CALL = "startCall"
        const val END_CALL_FROM_NOTIFICATION = "endCallFromNotification"
        const val ACTION_ONGOING_CALL = "com.lorvirix.axon.flask.ui.nav.ONGOING_CALL"
        const val ACTION_INCOMING_CALL = "com.lorvirix.axon.flask.ui.nav.INCOMING_CALL"
        private const val TAG = "TelevisitIntentFactory"
    }

    fun createMissedCallIntent(): Intent {
        val intent = createBaseIntent()
        // The operation is stored as the enum's name String, so renaming a TelevisitOperations
        // constant changes the value the receiver gets.
        intent.putExtra(OPERATION_TYPE, TelevisitOperations.MISSED_CALL.name)
        return intent
    }

    fun createIncomingCallIntent(token: String, participantName: String?): Intent {
        val intent = createBaseIntent()
        intent.putExtra(OPERATION_TYPE, TelevisitOperations.INCOMING_CALL.name)
        // participantName may be null, and the extra then holds null, which reads back as null.
        intent.putExtra(PARTICIPANT_NAME, participantName)
        intent.putExtra(TELEVISIT_TOKEN, token)
        return intent
    }

    fun createEnableOrDisableAudioIntent(isFromNotification: Boolean): Intent {
        val intent = createBaseIntent()
        intent.putExtra(OPERATION_TYPE, TelevisitOperations.ENABLE_OR_DISABLE_AUDIO.name)
        // Records whether the request came from the notification, so the handler can tell it apart
        // from an in-screen tap.
        intent.putExtra(IS_FROM_NOTIFICATION, isFromNotification)
        return intent
    }

    fun createJoinCallIntent(isFromNotification: Boolean): Intent {
        val intent = createBaseIntent()
        intent.putExtra(OPERATION_TYPE, TelevisitOperations.JOIN_CALL.name)
        intent.putExtra(IS_FROM_NOTIFICATION, isFromNotification)
        return intent
    }

    fun createEndCallIntent(): Intent {
        val intent = createBaseIntent()
        intent.putExtra(OPERATION_TYPE, TelevisitOperations.END_CALL.name)
        return intent
    }

    /**
     * Uses an implicit action with CLEAR_TOP plus SINGLE_TOP, so an existing ongoing-call screen
     * is brought forward and receives this intent instead of being recreated.
     * endCallFromNotification defaults to false.
     */
    fun createOngoingCallScreenIntent(endCallFromNotification: Boolean = false): Intent {
        Log.d(TAG, "*** createOngoingCallIntent: endCallFromNotification: $endCallFromNotification")
        val intent = Intent(ACTION_ONGOING_CALL)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra(END_CALL_FROM_NOTIFICATION, endCallFromNotification)
        return intent
    }

    /**
     * Adds NEW_TASK, which startActivity requires from a non-activity context. acceptCall is
     * stored under the private startCall key and defaults to false.
     */
    fun createIncomingCallScreenIntent(acceptCall: Boolean = false): Intent {
        val intent = Intent(ACTION_INCOMING_CALL)
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra(EXTRA_START_CALL, acceptCall)
        return intent
    }
}
