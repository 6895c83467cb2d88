/*
 * Callbacks for a televisit room's connection and remote hang-up events.
 */
package com.lorvirix.axon.flask.televisit

interface TelevisitRoomListener {
    fun onCallEndedRemotely()
    fun onReconnecting()
    fun onReconnected()
    fun onConnectedToRoom()
    fun onRoomConnectError()
}
