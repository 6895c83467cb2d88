/*
 * Runs the first-run configuration screen. In onCreate it subscribes to events from the view model
 * shared with the host activity and turns each event into a screen change, a progress indicator,
 * an error message with a retry button, or finishing the activity. The view model's onCreate is
 * called only after every subscription exists. The result from the environment picker comes back
 * through onActivityResult, and the fragment passes it to the view model to save the chosen
 * config, go back, or restart the flow.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.material.button.MaterialButton
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionActivity
import com.lorvirix.axon.flask.ui.nav.NavActivity
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.getNavigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class InitialConfigurationFragment : Fragment() {

    /**
     * Uses unsynchronized lazy because it is only read from lifecycle callbacks on the main
     * thread; Koin's getSharedViewModel scopes the instance to the host activity.
     */
    private val viewModel: InitialConfigurationViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getSharedViewModel<InitialConfigurationViewModel>()
    }

    private val preferences: PatientAppPreferences by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<PatientAppPreferences>()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.fragment_initial_configuration, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        updateStringsFromLocale()
        // The button is hidden before retrying, so it shows again only if the error event fires
        // again.
        requireView().findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
            hideRetry()
            viewModel.retry()
        }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Finishes the whole host activity, not just this fragment.
        observe(viewModel.closeInitialFlow) {
            requireActivity().finish()
        }

        observe(viewModel.error) {
            showRetryWithMessage(it)
        }

        observe(viewModel.studyMediator) {
            // no-op; only subscribes to the mediator
        }

        observe(viewModel.resourcesMediator) {
            // no-op; only subscribes to the mediator
        }

        observe(viewModel.configStateMediator) {
            // no-op; only subscribes to the mediator
        }

        // The picker's answer comes back in onActivityResult, matched by the ENVIRONMENT_PICKER
        // request code.
        observe(viewModel.launchEnvPicker) {
            val intent = Intent(activity, EnvironmentSelectionActivity::class.java)
            startActivityForResult(intent, ENVIRONMENT_PICKER)
        }

        observe(viewModel.launchLanguageSelection) {
            Log.d(TAG, "launchLanguageSelection")
            hideProgress()
            getNavigator().gotoLanguageSelectionScreen(firstRunStyle = true)
        }

        observe(viewModel.launchVerification) {
            Log.d(TAG, "launchVerification")
            hideProgress()
            getNavigator().gotoVerificationFragment()
        }

        observe(viewModel.launchWelcome) {
            Log.d(TAG, "launchWelcome")
            hideProgress()
            getNavigator().gotoWelcomeScreen()
        }

        observe(viewModel.launchLogin) {
            Log.d(TAG, "launchLogin")
            hideProgress()
            getNavigator().gotoToLoginScreen()
        }

        // Unlike the other launch handlers, this one does not hide progress before navigating.
        observe(viewModel.joinStudy) {
            Log.d(TAG, "joinStudy")
            getNavigator().gotoMainScreen(popBackTo = R.id.initialConfigurationFragment)
        }

        observe(viewModel.showProgress) {
            showProgress(it)
        }

        observe(viewModel.hideProgress) {
            hideProgress()
        }

        // Called last so that any event the view model emits right away already has an observer.
        viewModel.onCreate()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // OK with a non-null intent saves the picked config, BACK_PRESSED is passed on as a back
        // press to the activity, and anything else (cancel, or OK with null data) restarts the
        // flow.
        if (requestCode == ENVIRONMENT_PICKER) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                viewModel.retrieveAndSaveEnvironmentPickerConfig(data)
            } else if (resultCode == EnvironmentSelectionActivity.BACK_PRESSED) {
                requireActivity().onBackPressed()
            } else {
                viewModel.restartFlow()
            }
        }
    }

    companion object {
        const val TAG = "InitConfigurationFrag"
        const val ENVIRONMENT_PICKER = 1001
    }

    /**
     * The label comes from the user's preferred locale, not the system locale; if the context is
     * null, the text is set to null.
     */
    private fun updateStringsFromLocale() {
        requireView().findViewById<Button>(R.id.retryButton).text =
            context?.getLocalizedString(preferences.preferredLocale, R.string.retry_button_text)
    }

    /**
     * The cast throws ClassCastException if the host activity is not a NavActivity.
     */
    private fun showProgress(string: String) {
        (activity as NavActivity).showProgress(string)
    }

    private fun hideProgress() {
        (activity as NavActivity).hideProgress()
    }

    private fun showRetry() {
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.VISIBLE
    }

    private fun hideRetry() {
        requireView().findViewById<Button>(R.id.retryButton).visibility = View.GONE
    }

    /**
     * Progress is hidden through the navigator here, while hideProgress() goes through the
     * activity.
     */
    private fun showRetryWithMessage(message: String) {
        getNavigator().hideProgress()
        requireView().findViewById<TextView>(R.id.messageView).text = message
        showRetry()
    }
}
