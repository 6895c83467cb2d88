/*
 * Turns the incoming-call screen's single startCall flag into a Bundle and back.
 */
package com.lorvirix.axon.flask.ui.televisit.incomingcall

import android.os.Bundle
import androidx.navigation.NavArgs
import kotlin.jvm.JvmStatic

/**
 * Navigation arguments for the incoming-call screen. startCall defaults to false.
 */
data class IncomingCallFragmentArgs(
    val startCall: Boolean = false
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        // The key "startCall" must match the one fromBundle reads.
        result.putBoolean("startCall", this.startCall)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): IncomingCallFragmentArgs {
            bundle.classLoader = IncomingCallFragmentArgs::class.java.classLoader
            // A bundle without the key gives false, the same as the default.
            return IncomingCallFragmentArgs(bundle.getBoolean("startCall", false))
        }
    }
}
