/*
 * Extension helpers for the UI layer. They fetch the Navigator held by a fragment's NavActivity
 * host, read string values from a map stored under the "object" key of a Bundle or Intent extras,
 * observe LiveData with non-null values only, and check the ringer mode through AudioManager.
 */
package com.lorvirix.axon.flask.utils

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.ui.nav.Navigator

/**
 * Throws RuntimeException when the fragment is detached, so activity is null, or when its host is
 * any other activity type.
 */
val Fragment.navigator: Navigator
    get() {
        val activity = activity
        if (activity is NavActivity) {
            return activity.navigator
        }
        throw RuntimeException("Activity is not an instance of NavActivity")
    }

fun Bundle.info(key: String): String? {
    return (get("object") as Map<String, String>?)?.get(key)
}

fun Intent.info(key: String): String? {
    return extras?.info(key)
}

/**
 * Observe a LiveData object in a type safe way
 */
fun <T : Any> LifecycleOwner.observe(liveData: LiveData<T>, lambda: (t: T) -> Unit) {
    liveData.observe(this, Observer {
        it?.let(lambda)
    })
}

fun Context.isRingerModeSilent(): Boolean  =
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode == AudioManager.RINGER_MODE_SILENT


fun Context.isRingerOn(): Boolean  =
    (getSystemService(Context.AUDIO_SERVICE) as AudioManager).ringerMode == AudioManager.RINGER_MODE_NORMAL

@JvmName("fragmentNavigator")
fun Fragment.getNavigator(): Navigator = navigator
