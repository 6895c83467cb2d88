/*
 * Wraps the activity's navigation controller with named moves between the app's screens. Each move
 * picks single-top and pop-up-to options that decide what stays on the back stack. The controller
 * is looked up lazily from the nav host view, so it must not be used before the activity shows
 * that view. Opening-tab and progress state are written through to NavViewModel rather than kept
 * here. goBack and onBack treat the empty start screen and the incoming-call screen specially and
 * finish the activity when nothing useful is left.
 */
package com.lorvirix.axon.flask.ui.nav

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.navigation.NavController
import androidx.navigation.NavOptions
import androidx.navigation.findNavController
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.languageselection.LanguageSelectionFragmentArgs

class Navigator(
    private val activity: NavActivity,
    private val navViewModel: NavViewModel
) {

    companion object {
        const val TAG = "Navigator"
    }

    /**
     * The lookup runs on first use rather than at construction, so creating a Navigator before the
     * nav host exists does not fail.
     */
    private val navController: NavController by lazy {
        activity.findNavController(R.id.nav_host_fragment)
    }

    var mainFragmentOpeningTab: Int?
        get() = navViewModel.mainFragmentOpeningTab
        set(value) {
            navViewModel.mainFragmentOpeningTab = value
        }

    /**
     * Pops once and returns only that pop's result. If the new top is the empty start or there is
     * no destination, the activity finishes. If the new top is the incoming-call screen, that is
     * popped too. Example: emptyStart, incomingCall, main → pop to incomingCall → pop to
     * emptyStart → finish.
     */
    fun goBack(): Boolean {
        val res = navController.popBackStack()
        navController.currentDestination?.run {
            if (id == R.id.emptyStart) {
                activity.finish()
            } else if (id == R.id.incomingCallFragment) {
                navController.popBackStack()
                navController.currentDestination?.run {
                    if (id == R.id.emptyStart) {
                        activity.finish()
                    }
                }
            }
        } ?: activity.finish()
        return res
    }

    fun finish() {
        activity.finish()
    }

    fun goto(destination: Int) {
        navController.navigate(destination)
    }

    fun gotoInitialConfigScreen(openingTab: Int? = null) {
        log("init flow")
        // The tab is stored only when given, so passing null keeps an earlier choice.
        openingTab?.run { navViewModel.mainFragmentOpeningTab = this }
        // Pops up to and including the initial-configuration graph, so back cannot return to
        // screens from that flow.
        navController.navigate(
            R.id.initialConfigurationFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.nav_graph_initial_configuration, true)
                .build()
        )
    }

    fun gotoLanguageSelectionScreen(firstRunStyle: Boolean = true, clearBackStack: Boolean = false) {
        val args = LanguageSelectionFragmentArgs(firstRunStyle).toBundle()
        navController.navigate(
            R.id.languageSelectionFragment,
            args,
            NavOptions.Builder()
                .setLaunchSingleTop(true)
                .apply {
                    // Without clearBackStack the earlier screens stay, so back goes to them.
                    if (clearBackStack) {
                        setPopUpTo(R.id.nav_graph_initial_configuration, true)
                    }
                }
                .build()
        )
    }

    fun gotoMainScreen(openingTab: Int? = null, popBack: Boolean = false, popBackTo: Int? = null) {
        log("main")
        openingTab?.run { navViewModel.mainFragmentOpeningTab = this }
        val currentDestination = navController.currentDestination
        if (currentDestination?.id != R.id.mainFragment) {
            val optionsBuilder = NavOptions.Builder()
                .setLaunchSingleTop(true)
            // popBackTo takes priority over popBack. popBack removes the current screen itself:
            // from a screen X with popBack=true, X is dropped and back from main goes to what lay
            // under X.
            if (popBackTo != null) {
                optionsBuilder.setPopUpTo(popBackTo, true).build()
            } else if (popBack && currentDestination != null) {
                optionsBuilder.setPopUpTo(currentDestination.id, true).build()
            }
            navController.navigate(
                R.id.mainFragment,
                null,
                optionsBuilder.build()
            )
        }
    }

    fun gotoIncomingCallScreen(args: Bundle?) {
        log("incomingCall")
        navController.navigate(
            R.id.incomingCallFragment,
            args,
            NavOptions.Builder()
                .setLaunchSingleTop(true)
                .build()
        )
    }

    fun gotoOngoingCallScreen(args: Bundle? = null, cleanHistory: Boolean? = true) {
        log("ongoingCall")
        // A missing bundle or missing key counts as false.
        val endCallFromNotification = args?.getBoolean("endCallFromNotification") ?: false
        // If the call screen is already showing, nothing navigates. The broadcast is sent only
        // when the notification asked to end the call.
        if (navController.currentDestination?.id == R.id.ongoingCallFragment) {
            if (endCallFromNotification)
                activity.sendBroadcast(Intent("endCallFromNotification"))
        } else {
            navController.navigate(
                R.id.ongoingCallFragment,
                args,
                NavOptions.Builder()
                    .setLaunchSingleTop(true)
                    .also {
                        // Only an explicit true removes the incoming-call screen; null or false
                        // keeps it beneath the ongoing call.
                        if (cleanHistory == true) {
                            it.setPopUpTo(R.id.incomingCallFragment, true)
                        }
                    }
                    .build()
            )
        }
        Log.d(TAG, "::: new target: ${navController.currentDestination?.label}")
    }

    fun gotoToLoginScreen(openingTab: Int? = null, clearBackStack: Boolean = true) {
        log("login")
        Log.d(TAG, "currentDestination.label: ${navController.currentDestination?.label}")
        openingTab?.run { navViewModel.mainFragmentOpeningTab = this }
        // Login is not opened while either call screen or login itself is on top, so a logout
        // event cannot interrupt a call.
        if (navController.currentDestination?.id != R.id.incomingCallFragment) {
            if (navController.currentDestination?.id != R.id.ongoingCallFragment) {
                if (navController.currentDestination?.id != R.id.loginFragment) {
                    val options = NavOptions.Builder()
                    if (clearBackStack) {
                        options.setPopUpTo(R.id.nav_graph_initial_configuration, true)
                    }
                    navController.navigate(
                        R.id.loginFragment,
                        null,
                        options.build()
                    )
                }
            }
        }
    }

    fun gotoVerificationFragment() {
        log("verification")
        navController.navigate(
            R.id.action_initialConfigurationFragment_to_verificationFragment,
            null,
            NavOptions.Builder()
                .setLaunchSingleTop(true)
                .setPopUpTo(R.id.nav_graph_initial_configuration, true)
                .build()
        )
    }

    fun gotoWelcomeScreen() {
        log("welcome")
        navController.navigate(
            R.id.welcomeFragment,
            null,
            NavOptions.Builder()
                .setPopUpTo(R.id.nav_graph_initial_configuration, true)
                .build()
        )
    }

    /**
     * Unlike goBack, this pops only on the incoming-call screen and otherwise just logs. It
     * finishes the activity at the empty start or when there is no destination.
     */
    fun onBack() {
        Log.d(TAG, "::: 1onBack current target: ${navController.currentDestination?.label}")
        navController.currentDestination?.run {
            if (id == R.id.emptyStart) {
                activity.finish()
            } else if (id == R.id.incomingCallFragment) {
                navController.popBackStack()
            }
        } ?: activity.finish()
        Log.d(TAG, "::: 2onBack current target: ${navController.currentDestination?.label}")
    }

    fun showProgress(message: String) {
        // The message is kept in the view model as well as posted, so checkCurrentProgressStatus
        // can show it again for a screen that starts later.
        navViewModel.currentProgressMessage = message
        navViewModel.showProgress.postValue(message)
    }

    fun hideProgress() {
        // Clearing the stored message keeps checkCurrentProgressStatus from showing progress again
        // after it was hidden.
        navViewModel.currentProgressMessage = null
        navViewModel.hideProgress.postValue(Unit)
    }

    private fun log(target: String) {
        Log.d(TAG, "Navigating to '$target' from screen: '${navController.currentDestination?.label}'")
    }
}
