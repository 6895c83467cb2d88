/*
 * Hosts the navigation graph and decides the first screen. On create it closes duplicate launcher
 * entries, stores any invite token from the intent's data URI, and hides the action bar on the
 * listed full-screen destinations. It then routes through start(): call actions open the call
 * screens, the profile extra opens the main screen's profile tab, and anything else opens initial
 * configuration. NavViewModel events trigger the login screen and the progress dialog, and
 * Navigator performs every screen change.
 */
package com.lorvirix.axon.flask.ui.nav

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.navigation.ui.NavigationUI
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.dialogs.FullscreenProgressDialog
import com.lorvirix.axon.flask.televisit.TelevisitIntentFactory
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.initialconfiguration.InitialConfigurationViewModel
import com.lorvirix.axon.flask.utils.observe
import org.koin.androidx.viewmodel.ext.android.viewModel

class NavActivity : StyledAppCompatActivity() {

    companion object {
        const val TAG = "NavActivity"
        /**
         * Boolean extra; start() checks it only when the intent carries no call action.
         */
        const val EXTRA_REDIRECT_TO_PROFILE = "RedirectToProfileScreen"
    }

    private val initialConfigurationViewModel: InitialConfigurationViewModel by viewModel()
    private val navViewModel: NavViewModel by viewModel()
    /**
     * Lazy, so the dialog is built on first use, after the activity exists.
     */
    private val fullscreenProgress by lazy { FullscreenProgressDialog.dialog(this) }

    // Navigator
    val navigator by lazy { Navigator(this, navViewModel) }


    /**
     * just a simple function to start ahead, or to a previous screen
     * to be used by any start point
     */
    private fun start(intent: Intent?) {
        // Call actions take priority over the profile extra. Each call branch returns, so the code
        // below runs only for other or missing actions.
        intent?.action?.let {
            when (it) {
                TelevisitIntentFactory.ACTION_INCOMING_CALL -> {
                    navigator.gotoIncomingCallScreen(intent.extras)
                    return
                }
                TelevisitIntentFactory.ACTION_ONGOING_CALL -> {
                    navigator.gotoOngoingCallScreen(intent.extras)
                    return
                }
                else -> Unit
            }
        }

        // A null intent or an absent extra falls through to the initial configuration screen.
        if (intent != null && intent.getBooleanExtra(EXTRA_REDIRECT_TO_PROFILE, false)) {
            navigator.gotoMainScreen(R.string.tab_item_profile_title)
        } else {
            navigator.gotoInitialConfigScreen()
        }
    }



    // Lifecycle

    override fun onBackPressed() {
        super.onBackPressed()
        // Called after the default back handling, whatever that did.
        navigator.onBack()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A main launcher or info launch that lands in a task where this activity is not the root
        // closes at once. The return skips all setup below.
        if (!isTaskRoot
                && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory(Intent.CATEGORY_INFO))
                && intent.action == Intent.ACTION_MAIN) {
            finish()
            return
        }
        Log.d(TAG, "::: onCreate() ")

        setContentView(R.layout.activity_initial_configuration)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // check invite token
        intent
                ?.data
                ?.getQueryParameter("c_invite_token")
                ?.let {
                    // The token is stored before start() navigates, so the first screen can
                    // already use it.
                    initialConfigurationViewModel.setInviteToken(it)
                }

        // nav setup.
        val destinationsList = listOf(
                R.id.initialConfigurationFragment,
                R.id.verificationFragment,
                R.id.welcomeFragment,
                R.id.loginFragment,
                R.id.incomingCallFragment,
                R.id.ongoingCallFragment,
                R.id.mainFragment
        )
        val navController = this.findNavController(R.id.nav_host_fragment)

        // Destinations in destinationsList hide the action bar, and every other destination shows
        // it.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            when {
                destinationsList.contains(destination.id) -> supportActionBar?.hide()
                else -> supportActionBar?.show()
            }
        }
        // Wires the up button to the nav controller; presses arrive in onSupportNavigateUp.
        NavigationUI.setupActionBarWithNavController(this, navController)

        // Viewmodel and other.
        observe(navViewModel.launchLogin) {
            Log.d(TAG, "*** launchLogin")
            navigator.gotoToLoginScreen()
        }

        observe(navViewModel.showProgress) {
            showProgress(it)
        }

        observe(navViewModel.hideProgress) {
            hideProgress()
        }

        // Routing runs last, after the token and observers are in place.
        start(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d(TAG, "::: onNewIntent() ")
        intent
                ?.data
                ?.getQueryParameter("c_invite_token")
                ?.let {
                    // A new intent with an invite token pops one screen and hands the token over
                    // instead of routing through start().
                    navigator.goBack()
                    initialConfigurationViewModel.invitationTokenReceivedFromNewIntent(it)
                    return
                }

        start(intent)
    }

    override fun onPause() {
        // Dismisses directly rather than through hideProgress, so currentProgressMessage keeps its
        // value across the pause.
        if (fullscreenProgress.isShowing) {
            fullscreenProgress.dismiss()
        }
        super.onPause()
    }


    override fun onResume() {
        super.onResume()
        // Runs on every resume, including the first one after onCreate.
        navViewModel.run {
            checkCurrentProgressStatus()
            fetchUserAccount()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        // Navigator's goBack takes precedence; the default up handling runs only when it returns
        // false.
        return navigator.goBack() ||  super.onSupportNavigateUp()
    }

    // utility
    fun showProgress(message: String?=null) {
        // A null message is recorded as null but shown as an empty detail.
        navViewModel.currentProgressMessage = message
        // The first call creates the dialog, and later calls while it is showing only change its
        // text. For example, showProgress("A") then showProgress("B") leaves one dialog reading B.
        if (!fullscreenProgress.isShowing) {
            fullscreenProgress.createDetailOnly(message ?: "", false)
        } else {
            fullscreenProgress.updateProgressDetail(message ?: "")
        }
    }

    fun hideProgress() {
        if (fullscreenProgress.isShowing) {
            fullscreenProgress.dismiss()
        }
        // Cleared even if the dialog was not showing.
        navViewModel.currentProgressMessage = null
    }
}
