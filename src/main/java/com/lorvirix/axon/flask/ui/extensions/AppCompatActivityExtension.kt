package com.lorvirix.axon.flask.ui.extensions

import android.content.Context
import android.content.Intent
import android.app.KeyguardManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.Axon

/**
 * Sets the WindowManager LayoutParams to disable screen capture.
 */
fun AppCompatActivity.disableScreenCapture() {
    println("*** BuildConfig.USE_SECURE_FLAG: true")
    window.setFlags(
        WindowManager.LayoutParams.FLAG_SECURE,
        WindowManager.LayoutParams.FLAG_SECURE
    )
}

fun AppCompatActivity.redirectToLaunchActivity() {
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    launchIntent?.apply {
        // CLEAR_TASK with NEW_TASK starts the launch activity in a fresh task and drops the
        // existing back stack.
        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    startActivity(launchIntent)
    finish()
}

fun AppCompatActivity.showOnPhoneScreenLocked() {
    // API 27+ uses the activity methods, while older versions rely on the window flags below.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
        val keyguardManager = getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // A null callback means the result of the dismiss request is ignored.
        keyguardManager.requestDismissKeyguard(this, null)
    } else {
        window.addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
        )
    }
}

/**
 * If the activity is being restored from a saved Bundle while Axon is not
 * initialized (for example after the system killed the process), redirects
 * to the launch activity and returns true. Otherwise returns false.
 */
fun AppCompatActivity.willRedirectToLaunchActivity(savedInstanceState: Bundle?): Boolean {
    // A null bundle means a fresh start, which never redirects.
    if (savedInstanceState != null && !Axon.initialized) {
        redirectToLaunchActivity()
        return true
    }

    return false
}
