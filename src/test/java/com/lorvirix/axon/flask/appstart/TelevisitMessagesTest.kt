/*
 * Each test builds a RemoteMessage from a Bundle and hands it to a freshly created
 * MDFirebaseMessagingService. It then runs every service intent the app started, one at a time
 * with a wait on each, and finally idles the main looper. Assertions therefore read a settled
 * state without polling. FlaskApplication starts Koin for each test's application, and @After
 * stops it so the next test starts its own. The @Before methods start manifest providers, install
 * the fake key store, enable televisit and create the manager on the main thread.
 */
package com.lorvirix.axon.flask.appstart

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import com.google.firebase.messaging.RemoteMessage
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.firebase.MDFirebaseMessagingService
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.televisit.TelevisitIntentService
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.televisit.TelevisitNotificationManager
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import com.lorvirix.testutil.FakeAndroidKeyStore
import org.koin.core.context.stopKoin
import org.koin.core.context.KoinContextHandler
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Push messages as Firebase hands them to MDFirebaseMessagingService, with Koin as
 * FlaskApplication starts it: televisit data messages go through TelevisitIntentService to the
 * TelevisitManager, plain messages become notifications, a new token goes to the cortex client.
 */
@RunWith(RobolectricTestRunner::class)
class TelevisitMessagesTest {

    /** FlaskApplication starts Koin for each test's application. */
    @After
    fun stopTheApp() = stopKoin()

    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The Koin-backed getters resolve on each access, so they always reach the Koin started for
     * the current test.
     */
    private val koin get() = KoinContextHandler.get()
    private val preferences get() = koin.get<PatientAppPreferences>()
    private val manager get() = koin.get<TelevisitManager>()
    /**
     * The shadow records the notifications posted and cancelled through the system
     * NotificationManager.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    /** The app's process starts its manifest providers. */
    @Before
    fun providers() = startManifestProviders()

    @Before
    fun televisitEnabled() {
        // The fake key store is installed before PatientAppPreferences is first read.
        FakeAndroidKeyStore.install()
        preferences.isTelevisitEnabled = true
        // Made on the main thread, as the app's first screens do, so its timers run on the main looper.
        manager.currentCall
    }

    /** Delivers a message as Firebase does, then runs the service intents it started. */
    private fun deliver(data: Map<String, String> = emptyMap(), notification: Pair<String, String>? = null) {
        val bundle = Bundle().apply {
            data.forEach { (k, v) -> putString(k, v) }
            // The gcm.n keys are where RemoteMessage reads a notification's title and body, while
            // data entries stay plain string extras.
            notification?.let { (title, body) -> putString("gcm.n.title", title); putString("gcm.n.body", body); putString("gcm.n.e", "1") }
        }
        Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(bundle))
        runStartedServiceIntents()
    }

    private fun runStartedServiceIntents() {
        val shadowApp = shadowOf(app)
        while (true) {
            val intent: Intent = shadowApp.nextStartedService ?: break
            val service = Robolectric.buildIntentService(TelevisitIntentService::class.java, intent).create().get()
            // Each intent runs on a worker thread with a looper, as IntentService runs it.
            val worker = HandlerThread("TelevisitIntentService").apply { start() }
            // The latch is counted down in finally, so the wait ends even when processOperation
            // throws.
            val done = CountDownLatch(1)
            Handler(worker.looper).post {
                try {
                    service.processOperation(intent.getStringExtra(TelevisitIntentFactory.OPERATION_TYPE), intent.extras)
                } finally {
                    done.countDown()
                }
            }
            // The await result is not checked, so after 10 seconds the loop goes on regardless.
            done.await(10, TimeUnit.SECONDS)
            // quitSafely lets already queued messages finish, then stops the looper and ends the
            // thread.
            worker.quitSafely()
        }
        // The main looper is idled last, so UI and timer work posted by the operations runs before
        // the assertions.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Lists each notification's content title, with null where there is none. An empty list means
     * nothing is showing.
     */
    private fun notificationIds() = notifications.allNotifications.map { shadowOf(it).contentTitle?.toString() }

    @Test
    fun callStartRingsThenCallEndEndsTheCall() {
        deliver(mapOf("type" to "callStart", "twilioToken" to "provider@visit-1", "name" to """{"first":"Ada","last":"Lovelace"}"""))

        val call = manager.currentCall
        assertNotNull(call)
        // The participant name is built from the first and last fields and keeps a trailing space.
        assertEquals("Ada Lovelace ", call!!.participantName)
        // The != false check passes when the state is true or null.
        assertEquals(true, manager.currentCallState.value != false)
        // From Android Q on the incoming call shows as a notification.
        assertNotNull(notifications.getNotification(TelevisitNotificationManager.CALL_NOTIFICATION_ID))

        deliver(mapOf("type" to "callEnd"))
        assertNull(manager.currentCall)
        assertNull(notifications.getNotification(TelevisitNotificationManager.CALL_NOTIFICATION_ID))
    }

    @Test
    fun missedCallShowsTheMissedCallNotification() {
        deliver(mapOf("type" to "callStart", "twilioToken" to "provider@visit-2"))
        // A missedCall after a callStart clears the call and posts the missed-call notification.
        deliver(mapOf("type" to "missedCall"))

        assertNull(manager.currentCall)
        val missed = notifications.getNotification(TelevisitNotificationManager.MISSED_CALL_NOTIFICATION_ID)
        assertEquals("Missed call", shadowOf(missed).contentTitle)
    }

    @Test
    fun televisitDisabledDropsCallMessages() {
        // This overrides the value that @Before set, so only this test runs with televisit off.
        preferences.isTelevisitEnabled = false
        deliver(mapOf("type" to "callStart", "twilioToken" to "provider@visit-3"))

        assertNull(manager.currentCall)
        assertEquals(emptyList<String?>(), notificationIds())
    }

    @Test
    fun plainMessagesShowInTheAppChannel() {
        // A data message with a "message" key and a message with a notification payload both end
        // up in the same app channel.
        deliver(mapOf("message" to "Your next task is ready"))
        deliver(notification = "Reminder" to "Fill in the diary")

        val shown = notifications.allNotifications
        assertEquals(setOf("Your next task is ready", "Fill in the diary"), shown.map { shadowOf(it).contentText.toString() }.toSet())
        assertEquals(setOf("lorvirix_channel_id"), shown.map { it.channelId }.toSet())
        assertNull(manager.currentCall)
    }

    @Test
    fun newTokenGoesToTheCortexClient() {
        Robolectric.buildService(MDFirebaseMessagingService::class.java).create().get().onNewToken("fcm-token-1")
        // onNewToken stores the token as the cortex client's fcmRegid.
        assertEquals("fcm-token-1", koin.get<MdAxon>().cortex.fcmRegid)
    }
}
