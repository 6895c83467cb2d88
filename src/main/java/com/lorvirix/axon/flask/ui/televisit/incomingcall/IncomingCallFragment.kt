/*
 * Shows an incoming televisit call and lets the patient accept or decline it, with acceptance
 * gated on camera and microphone permission. In onCreate the fragment lets the activity show over
 * a locked phone, reads its navigation arguments, registers observers on the view model's events
 * and then calls viewModel.onCreate. Accepting runs a permission check that ends in
 * viewModel.callAccepted. The view model then emits callAcceptedEvent, and startCall navigates to
 * the ongoing call screen. A continue-loading event fills in the localized texts, wires the
 * buttons and starts the ringing animation.
 */
package com.lorvirix.axon.flask.ui.televisit.incomingcall

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.extensions.showOnPhoneScreenLocked
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.getNavigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

class IncomingCallFragment : Fragment() {
    companion object {
        /**
         * Identifies the camera and microphone request so onRequestPermissionsResult ignores
         * results for any other request code.
         */
        private const val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1
    }

    /**
     * Built on first use, which is addObservers during onCreate.
     */
    internal val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<IncomingCallViewModel>()
    }

    private val preferences: PatientAppPreferences by lazy(LazyThreadSafetyMode.NONE) {
        getKoin().get<PatientAppPreferences>()
    }

    /**
     * Built lazily, but onResume and onDestroy both read it, so it is created even if it is never
     * shown. Its button reports the error to the view model.
     */
    private val errorOnCallDialog by lazy {
        buildErrorDialog {
            viewModel.onCallError()
        }
    }

    /**
     * Cannot be dismissed by tapping outside or pressing back, so the only exit is its button,
     * which leaves the screen.
     */
    private val missedCallDialog by lazy {
        MaterialDialog.Builder(requireContext())
            .cancelable(false)
            .title(getLocalizedString(R.string.missed_call_event_title))
            .content(getLocalizedString(R.string.missed_call_event_content))
            .positiveText(getLocalizedString(R.string.okay_button_text))
            .onPositive { _, _ ->
                getNavigator().goBack()
            }
            .build()
    }

    private var callAccepted = false

    /**
     * The dialog is light-themed and not cancelable, so the user must press the positive button,
     * which runs the given callback.
     */
    internal fun buildErrorDialog(onPositiveButtonClick: () -> Unit): MaterialDialog {
        return MaterialDialog.Builder(requireContext())
            .cancelable(false)
            .title(getLocalizedString(R.string.error_event_title))
            .content(getLocalizedString(R.string.error_event_content))
            .theme(Theme.LIGHT)
            .positiveText(getLocalizedString(R.string.error_event_positive))
            .onPositive { _, _ -> onPositiveButtonClick() }
            .build()
    }

    /**
     * callStopLoadingEvent is observed with an empty handler.
     */
    private fun addObservers() {
        observe(viewModel.callErrorEvent) { errorOnCallDialog.show() }
        observe(viewModel.callAcceptedEvent) { startCall() }
        observe(viewModel.callEndedEvent) { getNavigator().goBack() }
        observe(viewModel.callStopLoadingEvent) { }
        observe(viewModel.callContinueLoadingEvent) { continueLoading() }
        // While a call is starting (it is true), both buttons are disabled. They are re-enabled
        // when it turns false.
        observe(viewModel.callIsStartingEvent) { enableOrDisableButton(!it) }
        observe(viewModel.callHasBeenMissedEvent) { missedCallDialog.show() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (activity as AppCompatActivity).showOnPhoneScreenLocked()
        // When the arguments ask to start the call, this can request permissions before the view
        // exists.
        retrieveIntentData()
        addObservers()
        // Observers are attached before the view model's startup work begins.
        viewModel.onCreate()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_incoming_call, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismissing here keeps the dialog window from outliving the fragment.
        errorOnCallDialog.dismiss()
    }

    override fun onPause() {
        super.onPause()
        viewModel.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            var hasAllPermissions = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                // Every result must be granted. An empty grantResults, which Android passes when
                // the request is interrupted, leaves this false and the call is not accepted.
                hasAllPermissions = hasAllPermissions and
                        (grantResult == PackageManager.PERMISSION_GRANTED)
            }

            if (hasAllPermissions) {
                viewModel.callAccepted()
            } else {
                // On denial the user sees why, and both buttons are enabled again so accepting can
                // be retried.
                Toast.makeText(context, getLocalizedString(R.string.consent_required_text), Toast.LENGTH_LONG).show()
                callAccepted = false
                enableOrDisableButton(true)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // While the error dialog is up, the view model is not resumed, so the error stays until
        // the user confirms it.
        if (!errorOnCallDialog.isShowing) {
            viewModel.onResume()
        }
    }

    private fun continueLoading() {
        setupUiWidgets()

        val incomingCallAnimation = requireView().findViewById<ImageView>(R.id.incomingCallAnimation)
        // The view's background must be an AnimationDrawable, or this cast throws.
        val frameAnimation = incomingCallAnimation.background as AnimationDrawable
        frameAnimation.start()
    }

    private fun enableOrDisableButton(enable: Boolean) {
        // The safe call on the findViewById result lets either button be absent without failing.
        requireView().findViewById<Button>(R.id.acceptCall)?.let { button ->
            button.isEnabled = enable
        }
        requireView().findViewById<Button>(R.id.declineCall)?.let { button ->
            button.isEnabled = enable
        }
    }

    internal fun getLocalizedString(@StringRes stringId: Int): String {
        // Strings come from the patient's preferred locale in the app preferences rather than from
        // the device locale.
        return requireContext().getLocalizedString(preferences.preferredLocale, stringId)
    }

    /**
     * Accepts the call right away when camera and microphone are already granted,
     * otherwise asks for the missing permissions.
     */
    private fun requestPermissionForCameraAndMicrophone() {
        println("*** CAMERA=" + ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA))
        println("*** RECORD_AUDIO=" + ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO))

        // Only denied permissions are requested. For example, with camera granted and microphone
        // denied, the list is [RECORD_AUDIO] and only that one is asked for.
        val permissionsList = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_DENIED
        ) {
            permissionsList.add(Manifest.permission.CAMERA)
        }

        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.RECORD_AUDIO
            ) == PackageManager.PERMISSION_DENIED
        ) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
        }

        println("*** List: $permissionsList")
        // With both permissions already granted, the call is accepted at once and no system prompt
        // appears.
        if (permissionsList.size == 0) {
            viewModel.callAccepted()
        } else {
            val permissions = permissionsList.toTypedArray()
            requestPermissions(permissions, CAMERA_MIC_PERMISSION_REQUEST_CODE)
        }
    }

    private fun retrieveIntentData() {
        val args: IncomingCallFragmentArgs by navArgs()
        // A true startCall argument begins the accept flow straight away, without waiting for a
        // button press.
        val startCall = args.startCall
        if (startCall && !callAccepted) {
            requestPermissionForCameraAndMicrophone()
        }
    }

    /**
     * Sets the localized labels and click handlers. The buttons are enabled only at the end, after
     * both are wired.
     */
    private fun setupUiWidgets() {
        requireView().findViewById<TextView>(R.id.incomingCall).apply {
            text = getLocalizedString(R.string.fragment_incoming_call_text)
        }
        requireView().findViewById<Button>(R.id.acceptCall).apply {
            text = getLocalizedString(R.string.fragment_incoming_call_accept_button)
        }
        requireView().findViewById<Button>(R.id.declineCall).apply {
            text = getLocalizedString(R.string.fragment_incoming_call_decline_button)
        }
        requireView().findViewById<Button>(R.id.acceptCall).setOnClickListener {
            println("*** Accept!!!")
            requestPermissionForCameraAndMicrophone()
        }

        requireView().findViewById<Button>(R.id.declineCall).setOnClickListener {
            viewModel.callDeclined()
        }
        enableOrDisableButton(true)
    }

    private fun startCall() {
        // Disabling both buttons prevents a second accept or decline while navigation to the
        // ongoing call happens.
        enableOrDisableButton(false)
        getNavigator().gotoOngoingCallScreen()
    }
}
