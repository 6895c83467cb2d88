/*
 * Starts the televisit service with an intent, in the way the Android version allows.
 */
package com.lorvirix.axon.flask.televisit

import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.content.ContextCompat

/**
 * Hands a televisit operation intent to TelevisitIntentService, which runs in the foreground
 * (it calls startForeground in onCreate on Android O and later).
 */
class TelevisitIntentServiceStarter {

    fun runIntent(context: Context, intent: Intent) {
        // From O on, a background app can't start a plain service, and startForegroundService
        // expects startForeground soon after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, intent)
        } else {
            context.startService(intent)
        }
    }
}
