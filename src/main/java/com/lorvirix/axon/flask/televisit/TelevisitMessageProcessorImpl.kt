/*
 * Turns a push-message data map into televisit intents. The "type" value selects call start, call
 * end or missed call, and each branch builds an intent through TelevisitIntentFactory and hands it
 * to TelevisitIntentServiceStarter with the application context. A call start also needs a token
 * and may carry a JSON name. isCompatibleMessage lets callers check for a usable type first, and
 * isTelevisitEnabled reads the stored preference.
 */
package com.lorvirix.axon.flask.televisit

import android.app.Application
import android.util.Log
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.json.JSONObject

class TelevisitMessageProcessorImpl(
    val context: Application,
    val televisitIntentFactory: TelevisitIntentFactory,
    val televisitIntentServiceStarter: TelevisitIntentServiceStarter,
    val preferences: PatientAppPreferences
) : TelevisitMessageProcessor {

    companion object {
        const val TAG = "TvMessageProcessor"
    }

    /**
     * This tells us whether the message can be processed or not by this class.
     *
     * @param data The information we can check in order to know if the message will be manageable or not.
     *
     * @return true: if the message has a non-blank type.
     */
    override fun isCompatibleMessage(data: Map<String, String>?): Boolean =
        !(data?.get(TelevisitMessageProcessor.TV_FCM_TYPE)?.isBlank() ?: true)

    /**
     * @param data The Televisit command and its values using a HashMap.
     */
    override fun processData(
        data: Map<String, String>?
    ) {
        Log.d(TAG, "*** TVP.processData: ${data?.keys}")
        data?.let {
            // A missing type becomes "", which falls through to the unsupported branch.
            val command = it[TelevisitMessageProcessor.TV_FCM_TYPE] ?: ""
            Log.d(TAG, "*** Command: $command")
            when (command) {
                TelevisitMessageProcessor.TV_FCM_TYPE_CALL_START -> {
                    Log.d(TAG, "*** CALL START !!!")
                    val token = it[TelevisitMessageProcessor.TV_FCM_TWILIO_TOKEN] ?: ""

                    // Only an empty token is rejected here, so a whitespace-only token still
                    // produces an intent.
                    if (token.isNotEmpty()) {
                        // The name is optional.
                        val name = it[TelevisitMessageProcessor.TV_FCM_NAME]?.let { name ->
                            JSONObject(name).run {
                                // JSONObject and getString throw JSONException on malformed JSON
                                // or a missing "first" or "last" key, and nothing here catches it.
                                val firstName = getString(TelevisitMessageProcessor.TV_FCM_FIRST_NAME)
                                val lastName = getString(TelevisitMessageProcessor.TV_FCM_LAST_NAME)

                                "$firstName $lastName "
                            }
                        }

                        // Example: {"first":"A","last":"B"} gives participantName "A B " with a
                        // trailing space; without a "name" entry, the participant name is null.
                        val intent = televisitIntentFactory.createIncomingCallIntent(token = token, participantName = name)
                        televisitIntentServiceStarter.runIntent(context, intent)
                    } else {
                        Log.d(TAG, "*** CALL START IGNORED: No required values")
                    }
                }

                TelevisitMessageProcessor.TV_FCM_TYPE_CALL_END -> {
                    Log.d(TAG, "*** CALL END !!!")
                    val intent = televisitIntentFactory.createEndCallIntent()
                    televisitIntentServiceStarter.runIntent(context, intent)

                }

                TelevisitMessageProcessor.TV_FCM_TYPE_MISSED_CALL -> {
                    Log.d(TAG, "*** MISSED CALL !!!")
                    val intent = televisitIntentFactory.createMissedCallIntent()
                    televisitIntentServiceStarter.runIntent(context, intent)
                }

                else -> {
                    Log.d(TAG, "*** Unsupported Command")
                }
            }
        }
    }

    override fun isTelevisitEnabled(): Boolean = preferences.isTelevisitEnabled
}
