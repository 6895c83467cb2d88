package com.lorvirix.axon.flask.appstart

import android.os.Looper
import androidx.navigation.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.nav.NavActivity
import org.robolectric.Shadows.shadowOf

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
        if (current != last) {
            last = current
            since = System.currentTimeMillis()
        } else if (current != R.id.initialConfigurationFragment && current != R.id.emptyStart &&
            System.currentTimeMillis() - since > settleMs) {
            break
        }
        Thread.sleep(50)
    }
    shadowOf(Looper.getMainLooper()).idle()
    return last?.let { activity.resources.getResourceEntryName(it) } ?: "none"
}
