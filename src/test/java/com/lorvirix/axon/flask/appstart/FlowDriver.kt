/*
 * Gathers the helpers the app tests share to start the app as a device would. They include a loop
 * that runs the first-run flow until its screen settles, the manifest providers, and the JUnit
 * rule that sets these up and tears them down around each test.
 */
package com.lorvirix.axon.flask.appstart

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import androidx.navigation.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.google.firebase.provider.FirebaseInitProvider
import com.lorvirix.testutil.FakeAndroidKeyStore
import com.lorvirix.testutil.StubServerRule
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * Lets the main looper run while the app works against the server stand-in (network and Room run
 * on their own threads) until the destination stays the same and leaves the configuration flow,
 * or the time runs out. Returns the destination's resource name.
 */
fun runFirstRunFlow(activity: NavActivity, timeoutMs: Long = 30_000, settleMs: Long = 1_500): String {
    val navController = activity.findNavController(R.id.nav_host_fragment)
    val end = System.currentTimeMillis() + timeoutMs
    var last: Int? = null
    var since = System.currentTimeMillis()
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val current = navController.currentDestination?.id
        // Each change of destination restarts the quiet period. The loop breaks only when a
        // destination other than the two start ones has held for settleMs: with the default 1,500
        // ms, a screen reached at 4 s and left unchanged ends the loop shortly after 5.5 s.
        if (current != last) {
            last = current
            since = System.currentTimeMillis()
        } else if (current != R.id.initialConfigurationFragment && current != R.id.emptyStart &&
            System.currentTimeMillis() - since > settleMs) {
            break
        }
        // The sleep lets network and database threads make progress between idles.
        Thread.sleep(50)
    }
    // One last idle runs work posted during the final sleep. On timeout the last destination is
    // still returned, even a start one, or "none" if there was never a destination.
    shadowOf(Looper.getMainLooper()).idle()
    return last?.let { activity.resources.getResourceEntryName(it) } ?: "none"
}

/**
 * Creates the manifest's providers that start Firebase and the process lifecycle, as the device
 * does when the app's process starts (Robolectric creates a manifest provider only when something
 * asks for it). Without Firebase the first-run flow's FirebaseInstanceId call throws on a worker
 * thread, and AppCenter's crash handler then ends the JVM with exit code 10.
 */
fun startManifestProviders() {
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.lorvirix.axon.flask.firebaseinitprovider")
    Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.lorvirix.axon.flask.lifecycle-process")
}

/**
 * What the device gives each of the app's tests, around the server stand-in: the key store the
 * cortex Cryptor uses and the manifest's providers; Koin, which FlaskApplication starts for each
 * test's application, is stopped after.
 */
class AppRule(dataFile: File? = null) : StubServerRule(dataFile) {
    /**
     * super.before starts the server first; the key store and providers follow, ahead of any
     * activity the test builds.
     */
    override fun before() {
        super.before()
        FakeAndroidKeyStore.install()
        startManifestProviders()
    }

    override fun after() {
        // Stopping Koin lets the next test's application start it again, since starting Koin while
        // it is already running fails.
        stopKoin()
        super.after()
    }
}
