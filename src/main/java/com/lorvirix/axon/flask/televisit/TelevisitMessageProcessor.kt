package com.lorvirix.axon.flask.televisit

/**
 * We use this interface to distribute the FCM messages.
 */
interface TelevisitMessageProcessor {

    companion object {
        /* *** FCM Message used for Televisit messages **** */

        /* -------------------
            GLOBAL
        ---------------------*/
        const val TV_FCM_TYPE = "type"
        /**
         * These are the values expected under TV_FCM_TYPE. Any other value is logged and dropped
         * by the processor.
         */
        const val TV_FCM_TYPE_CALL_START = "callStart"
        const val TV_FCM_TYPE_CALL_END = "callEnd"
        const val TV_FCM_TYPE_MISSED_CALL = "missedCall"

        /* -------------------
            CALL START
        ---------------------*/
        const val TV_FCM_TWILIO_TOKEN = "twilioToken"
        /**
         * Holds a JSON object with TV_FCM_FIRST_NAME and TV_FCM_LAST_NAME keys, not a plain name.
         */
        const val TV_FCM_NAME = "name"
        const val TV_FCM_FIRST_NAME = "first"
        const val TV_FCM_LAST_NAME = "last"
        const val TV_FCM_ADDITIONAL = "additional"
        const val TV_FCM_TWILIO_REMOTE_ID = "twilioRemoteId"
    }

    /**
     * @param data The FCM message with Televisit command
     */
    fun processData(data: Map<String, String>?)

    fun isCompatibleMessage(data: Map<String, String>?): Boolean

    fun isTelevisitEnabled(): Boolean
}
