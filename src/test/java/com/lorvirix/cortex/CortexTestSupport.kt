/*
 * Shared helpers for the cortex tests. cortex resolves the client from the current Koin context,
 * await blocks a callback-style call on a latch, eventually polls a condition, and initialized and
 * loggedIn bring the client to a ready or signed-in state. Each wait fails by assertion after 20
 * seconds instead of hanging.
 */
package com.lorvirix.cortex

import com.lorvirix.cortex.api.CortexClient
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.CortexResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.koin.core.context.KoinContextHandler
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/** The client as cortexModule wires it (MdCortex, a CortexClient). */
val cortex: CortexClient get() = KoinContextHandler.get().get<MdCortex>() as CortexClient

/** Waits for a callback-style call to answer. */
fun <T> await(call: ((T) -> Unit) -> Unit): T {
    val latch = CountDownLatch(1)
    var result: Any? = null
    // The callback may run on another thread. countDown followed by await makes the write to
    // result visible here.
    call { result = it; latch.countDown() }
    assertTrue("no answer", latch.await(20, TimeUnit.SECONDS))
    @Suppress("UNCHECKED_CAST")
    return result as T
}

/** The server's stored object of a collection ("accounts" or a plural name) by id. */
fun com.lorvirix.stub.server.StubServer.stored(plural: String, id: String) =
        findById(if (plural == "accounts") accounts else objects(plural), id)

/** Waits (up to 20 s) until the condition holds. */
fun eventually(condition: () -> Boolean) {
    // Checks the condition every 50 ms until the 20 second deadline.
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
        assertTrue("condition not met in time", System.currentTimeMillis() < end)
        Thread.sleep(50)
    }
}

fun initialized(): CortexClient = cortex.also { runBlocking { assertNull(it.initialize(CortexConfig())) } }

/**
 * Logs in as the default seeded account. A login Error makes the Success cast throw.
 */
fun loggedIn(email: String = "demo@example.com", password: String = "Demo-Passw0rd!"): Account = runBlocking {
    val result = initialized().login(email, password, null, false)
    (result as CortexResult.Success).data
}
