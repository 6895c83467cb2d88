/*
 * Holds the ongoing-call screen's two boolean navigation arguments and converts them to and from a
 * Bundle, using keys spelled like the property names.
 */
package com.lorvirix.axon.flask.ui.televisit.ongoingcall

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

data class OngoingCallFragmentArgs(
    val endCallFromNotification: Boolean = false,
    val toggleAudioFromNotification: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putBoolean("endCallFromNotification", this.endCallFromNotification)
        result.putBoolean("toggleAudioFromNotification", this.toggleAudioFromNotification)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): OngoingCallFragmentArgs {
            // Sets the class loader before reading so that any unparceling of the Bundle uses this
            // class's loader.
            bundle.classLoader = OngoingCallFragmentArgs::class.java.classLoader
            val __endCallFromNotification: Boolean
            // A missing key falls back to false, the same as the constructor default. So an empty
            // Bundle gives both flags false, and toBundle output reads back unchanged.
            if (bundle.containsKey("endCallFromNotification")) {
                __endCallFromNotification = bundle.getBoolean("endCallFromNotification")
            } else {
                __endCallFromNotification = false
            }

            val __toggleAudioFromNotification: Boolean
            if (bundle.containsKey("toggleAudioFromNotification")) {
                __toggleAudioFromNotification = bundle.getBoolean("toggleAudioFromNotification")
            } else {
                __toggleAudioFromNotification = false
            }

            return OngoingCallFragmentArgs(__endCallFromNotification, __toggleAudioFromNotification)
        }
    }
}
