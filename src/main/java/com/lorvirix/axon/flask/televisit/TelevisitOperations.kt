/*
 * Enumerates the call actions a televisit flow can signal or handle.
 */
package com.lorvirix.axon.flask.televisit

enum class TelevisitOperations {
    INCOMING_CALL,
    JOIN_CALL,
    END_CALL,
    MISSED_CALL,
    ENABLE_OR_DISABLE_AUDIO,
}
