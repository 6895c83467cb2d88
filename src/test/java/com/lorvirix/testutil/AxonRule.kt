/*
 * Bundles the test set-up into one JUnit rule. RuleChain starts the in-process StubServer first
 * and Koin inside it, so the server is up for the whole of Koin's lifetime and stops only after
 * Koin has. initAxon can then seed a public user in the server's data, point an AxonConfig at the
 * server's base URL and run MdAxon.initialize through await, which pumps the Robolectric main
 * looper while the call runs. Call initAxon inside a test, once the rule has started both parts.
 */
package com.lorvirix.testutil

import android.os.Looper
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.model.AxonConfig
import com.lorvirix.stub.server.StubServer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertNull
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.koin.core.Koin
import org.koin.core.module.Module
import org.robolectric.Shadows.shadowOf

/**
 * The SDK and task runner tests' set-up, as one rule: the server stand-in around each test, then
 * Koin with the given modules; [initAxon] initialises MdAxon against the stand-in.
 */
class AxonRule(vararg modules: Module) : TestRule {

    private val serverRule = StubServerRule()
    private val koinRule = KoinRule(*modules)

    /**
     * Valid only while a test runs: before the rule's before step the lateinit server is unset,
     * and reading it throws.
     */
    val server: StubServer get() = serverRule.server
    val koin: Koin get() = koinRule.koinApplication.koin

    inline fun <reified T : Any> get(): T = koin.get()

    override fun apply(base: Statement, description: Description): Statement =
        RuleChain.outerRule(serverRule).around(koinRule).apply(base, description)

    /**
     * Initialises MdAxon for [studyId] (null: the manifest's study) and, unless [publicUser] is
     * null, signs that public user in, adding it to the stand-in first when [addPublicUser].
     */
    fun initAxon(studyId: String? = STUDY, publicUser: String? = PUBLIC_USER, addPublicUser: Boolean = true) {
        // The user record goes into the server's c_public_users objects before initialize runs;
        // with addPublicUser false, sign-in is tried for an id the server does not hold.
        if (publicUser != null && addPublicUser) server.objects("c_public_users").add(JsonObject().apply {
            addProperty("_id", publicUser)
            addProperty("object", "c_public_user")
        })
        val config = AxonConfig().apply {
            baseUrl = server.baseUrl
            orgName = "demo"
            clientKey = "demo-client-key"
            this.studyId = studyId
        }
        // Fails the test unless initialize returns null; await lets its HTTP callbacks run on the
        // main looper meanwhile.
        assertNull(await { get<MdAxon>().initialize(config) })
        // The user's id itself is used as its token.
        publicUser?.let { get<AxonSessionInfo>().publicUserToken = it }
    }

    companion object {
        const val STUDY = "60a000000000000000000a01"
        const val PUBLIC_USER = "60a000000000000000000a21"
    }
}

/**
 * Runs every message already queued on Robolectric's paused main looper; anything posted
 * afterwards needs another call.
 */
fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs [block] off the main thread, letting the main looper deliver the HTTP callbacks. */
fun <T> await(block: suspend () -> T): T {
    // The block runs on an IO thread so the calling thread, the Robolectric main thread, stays
    // free to pump the looper; running the block on it would leave its main-looper callbacks
    // undelivered.
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    // After 20 seconds the loop stops pumping, and runBlocking below waits on the job without
    // delivering callbacks.
    val end = System.currentTimeMillis() + 20_000
    while (!job.isCompleted && System.currentTimeMillis() < end) {
        idle()
        Thread.sleep(5)
    }
    // await rethrows any exception the block threw, so it fails the test.
    return runBlocking { job.await() }
}
