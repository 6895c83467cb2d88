/*
 * Builds the single navigation action from the main screen to language selection, pairing the
 * action id with a Bundle that holds firstRunStyle.
 */
package com.lorvirix.axon.flask.ui.main

import android.os.Bundle
import androidx.navigation.NavDirections
import com.lorvirix.axon.flask.R

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class MainFragmentDirections private constructor() {

    /**
     * firstRunStyle defaults to true both here and in the factory, so callers that omit it get the
     * first-run style.
     */
    data class ActionMainFragmentToLanguageSelectionFragment(val firstRunStyle: Boolean = true) : NavDirections {
        override fun getArguments(): Bundle {
            val result = Bundle()
            result.putBoolean("firstRunStyle", this.firstRunStyle)
            return result
        }

        override fun getActionId(): Int {
            return R.id.action_mainFragment_to_languageSelectionFragment
        }
    }

    companion object {

        fun actionMainFragmentToLanguageSelectionFragment(firstRunStyle: Boolean = true): NavDirections {
            return ActionMainFragmentToLanguageSelectionFragment(firstRunStyle)
        }
    }
}
