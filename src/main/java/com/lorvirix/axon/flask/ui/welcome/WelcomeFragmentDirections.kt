/*
 * Provides the welcome-to-login navigation action as NavDirections that carry no arguments; the
 * private constructor prevents creating instances.
 */
package com.lorvirix.axon.flask.ui.welcome

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.lorvirix.axon.flask.R

class WelcomeFragmentDirections private constructor() {
  companion object {
    fun actionWelcomeFragmentToLoginFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_welcomeFragment_to_loginFragment)
  }
}
