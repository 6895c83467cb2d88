/*
 * Carries one required Int tab argument between a navigation Bundle and a typed value. toBundle
 * writes it under "main_activity_open_tab" and fromBundle reads that same key back, so the two key
 * strings must stay identical.
 */
package com.lorvirix.axon.flask.ui.main

import android.os.Bundle
import androidx.navigation.NavArgs

data class MainFragmentArgs(
        val mainActivityOpenTab: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("main_activity_open_tab", this.mainActivityOpenTab)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): MainFragmentArgs {
            bundle.classLoader = MainFragmentArgs::class.java.classLoader
            // An Int cannot be null, so presence is tested by key. A missing key throws instead of
            // quietly giving 0.
            if (bundle.containsKey("main_activity_open_tab")) {
                val mainActivityOpenTab = bundle.getInt("main_activity_open_tab")
                return MainFragmentArgs(mainActivityOpenTab)
            } else {
                throw IllegalArgumentException("Required argument \"main_activity_open_tab\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
