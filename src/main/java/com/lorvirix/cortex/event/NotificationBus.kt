package com.lorvirix.cortex.event

import android.os.Bundle
import com.lorvirix.cortex.model.Fault
import java.io.Serializable
import kotlinx.coroutines.channels.ConflatedBroadcastChannel
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect

/**
 * NotificationBus is used internally by the library to broadcast events. Events are broadcasted on a ConflatedBroadcastChannel, which is observed as a Flow by any suspending coroutines.
 */
class NotificationBus {

    /**
     * Conflated channel keeps only the latest event. A new listener gets the most recent one at
     * once, and a slow listener skips events sent in between.
     */
    val channel = ConflatedBroadcastChannel<Event>()

    fun broadcast(code: String) {
        // On a conflated channel offer never suspends; it replaces any undelivered event.
        channel.offer(Event(code = code))
    }

    fun broadcastLoginEvent() {
        channel.offer(Event(code = "kMDNotificationUserDidLogin"))
    }

    suspend fun listen(listener: suspend (Event) -> Unit) {
        // Suspends until the channel is closed, so run it in its own coroutine.
        channel.asFlow().collect { event ->
            listener(event)
        }
    }

    fun broadcast(code: String, fault: Fault) {
        channel.offer(Event(code, fault))
    }

    fun broadcast(code: String, data: Serializable) {
        val bundle = Bundle()
        // Listeners read the payload under the "object" key.
        bundle.putSerializable("object", data)
        channel.offer(Event(code = code, data = bundle))
    }

    fun broadcast(code: String, data: Bundle) {
        channel.offer(Event(code = code, data = data))
    }

}
