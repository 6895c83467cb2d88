/*
 * Holds the fragment's single navigation argument, firstRunStyle, and converts it to and from a
 * Bundle under the key firstRunStyle.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.os.Bundle
import androidx.navigation.NavArgs

data class LanguageSelectionFragmentArgs(val firstRunStyle: Boolean = true) : NavArgs {
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle() = Bundle().apply {
        putBoolean("firstRunStyle", this@LanguageSelectionFragmentArgs.firstRunStyle)
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): LanguageSelectionFragmentArgs {
            bundle.setClassLoader(LanguageSelectionFragmentArgs::class.java.classLoader)
            val __firstRunStyle : Boolean
            // A Bundle without the key yields true, matching the constructor default.
            if (bundle.containsKey("firstRunStyle")) {
                __firstRunStyle = bundle.getBoolean("firstRunStyle")
            } else {
                __firstRunStyle = true
            }
            return LanguageSelectionFragmentArgs(__firstRunStyle)
        }
    }
}
