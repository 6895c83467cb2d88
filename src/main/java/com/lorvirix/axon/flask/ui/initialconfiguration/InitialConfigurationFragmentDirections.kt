/*
 * Builds the NavDirections for the two actions that leave the initial configuration screen. The
 * language selection action puts a firstRunStyle boolean, true by default, into its argument
 * bundle. The verification action carries no arguments. The constructor is private, so callers use
 * the companion factory methods.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lorvirix.axon.flask.R

class InitialConfigurationFragmentDirections private constructor() {
  data class ActionInitialConfigurationFragmentToLanguageSelectionFragment(
    val firstRunStyle: Boolean = true
  ) : NavDirections {
    override fun getActionId(): Int =
        R.id.action_initialConfigurationFragment_to_languageSelectionFragment

    override fun getArguments(): Bundle {
      val result = Bundle()
      // The bundle key is the literal string firstRunStyle, so the receiving side must read that
      // exact name.
      result.putBoolean("firstRunStyle", this.firstRunStyle)
      return result
    }
  }

  companion object {
    fun actionInitialConfigurationFragmentToLanguageSelectionFragment(firstRunStyle: Boolean = true):
        NavDirections =
        ActionInitialConfigurationFragmentToLanguageSelectionFragment(firstRunStyle)

    fun actionInitialConfigurationFragmentToVerificationFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_initialConfigurationFragment_to_verificationFragment)
  }
}
