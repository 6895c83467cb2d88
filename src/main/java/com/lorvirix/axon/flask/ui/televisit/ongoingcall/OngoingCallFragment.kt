/*
 * Runs the screen of an ongoing video call, turning view-model events into navigation, dialogs,
 * permission requests and widget changes. onCreate passes the end-call-from-notification flag to
 * the view model, and onViewCreated subscribes to its events and wires the buttons. When the view
 * model asks for a permission check, video is attached at once if camera and microphone are
 * already granted; otherwise the system request runs and its answer either attaches video or
 * leaves the screen. Ending the call always passes through a confirmation dialog whose positive
 * button calls callEnded. All visible text is looked up in preferences.preferredLocale rather than
 * the device locale.
 */
package com.lorvirix.axon.flask.ui.televisit.ongoingcall

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.navArgs

import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.ui.extensions.showOnPhoneScreenLocked
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences


import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class OngoingCallFragment : Fragment() {
    /**
     * Resolved through Koin on first access. It supplies every event addObservers listens to and
     * is told of onCreate, onPause and onResume.
     */
    private val viewModel: OnGoingCallViewModel by viewModel()
    private val preferences: PatientAppPreferences by inject()
    private val userRepository: UserRepository by inject()

    /**
     * Built lazily because building needs requireContext(). onDestroy also touches it, so the
     * dialog gets built there even if it was never shown.
     */
    private val warningDialog: MaterialDialog by lazy { buildWarningDialog() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this flag, onCreateOptionsMenu and onOptionsItemSelected are not called for this
        // fragment.
        setHasOptionsMenu(true)
        (activity as AppCompatActivity).showOnPhoneScreenLocked()
        // The navArgs delegate reads the fragment's arguments only when args is first read, in the
        // log call below.
        val args by navArgs<OngoingCallFragmentArgs>()
        Log.d(
            TAG, "***  it.getBoolean(END_CALL_FROM_NOTIFICATION): " +
                    "${args.endCallFromNotification}"
        )
        Log.d(
            TAG, "***  it.getBoolean(TOGGLE_AUDIO_FROM_NOTIFICATION): " +
                    "${args.toggleAudioFromNotification}"
        )
        // This runs before the view exists. The observers that react to the view model's events
        // are registered later, in onViewCreated.
        viewModel.onCreate(args.endCallFromNotification)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_ongoing_call, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers and widget setup both use requireView(), so they can only run from here on,
        // not in onCreate.
        addObservers()
        setupUiWidgets()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_main, menu)
        // As on the main screen, logged-out users have no Resources tab to go to.
        if (!userRepository.isUserLoggedIn()) menu.removeItem(R.id.menu_resources)
        // findItem returns null for Resources after it was removed above, so each title is set
        // through a safe call. If context is null, the title is set to null.
        menu.findItem(R.id.menu_tasks)?.title = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_tasks_title)
        menu.findItem(R.id.menu_resources)?.title = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_resources_title)
        menu.findItem(R.id.menu_profile)?.title = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_profile_title)

    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes the confirmation dialog together with the fragment, so it is not left showing
        // over a destroyed screen.
        warningDialog.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Each tab is sent to the view model as the string resource of its title. The activities
        // button in setupUiWidgets sends the same key as Tasks.
        when (item.itemId) {
            R.id.menu_profile -> {
                viewModel.gotoScreen(R.string.tab_item_profile_title)
            }
            R.id.menu_resources -> {
                viewModel.gotoScreen(R.string.tab_item_resources_title)
            }
            R.id.menu_tasks -> {
                viewModel.gotoScreen(R.string.tab_item_tasks_title)
            }
            else -> super.onOptionsItemSelected(item)
        }
        // true is returned for every item, whichever branch ran.
        return true
    }

    override fun onPause() {
        // The view model is told before the fragment's own pause work runs. In onResume the order
        // is reversed.
        viewModel.onPause()
        super.onPause()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        Log.d(TAG, "*** onRequestPermissionsResult: $requestCode")
        // Only the request made by requestPermissionForCameraAndMicrophone is handled here. Other
        // request codes are ignored.
        if (requestCode == CAMERA_MIC_PERMISSION_REQUEST_CODE) {
            // For example, [GRANTED, DENIED] ends as false: true and true gives true, then true
            // and false gives false.
            var cameraAndMicPermissionGranted = grantResults.isNotEmpty()
            for (grantResult in grantResults) {
                // Every result must be granted for the flag to stay true. An empty result array
                // counts as not granted, so video is not attached in that case.
                cameraAndMicPermissionGranted = cameraAndMicPermissionGranted and (grantResult == PackageManager.PERMISSION_GRANTED)
            }
            Log.d(TAG, "*** onRequestPermissionsResult: $requestCode cameraAndMicPermissionGranted: $cameraAndMicPermissionGranted")
            if (cameraAndMicPermissionGranted) {
                viewModel.apply {
                    // Both video views are handed over together: the local camera goes to
                    // selfVideoView and the remote participant goes to participantVideoView.
                    attachVideo(requireView().selfVideoView, requireView().participantVideoView)
                }
            } else {
                // Any denial leaves the call screen through goBack, the same exit used when the
                // call ends.
                closeOngoingCallScreen()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.onResume()
        // This makes onCreateOptionsMenu run again, so the Resources item and the localized titles
        // follow the current login state and locale.
        activity?.invalidateOptionsMenu()
    }

    private fun addObservers() {
        // Each of the three launch events carries a value that is passed unchanged to the
        // navigator. The main-screen call also passes true.
        observe(viewModel.launchLoginEvent) {
            Log.d(TAG, "launchLoginEvent! it: $it")
            navigator.gotoToLoginScreen(it)
        }
        observe(viewModel.launchMainActivityEvent) {
            Log.d(TAG, "launchMainActivityEvent! it: $it")
            navigator.gotoMainScreen(it, true)
        }
        observe(viewModel.launchInitialConfigurationEvent) {
            Log.d(TAG, "launchInitialConfigurationEvent! it: $it")
            navigator.gotoInitialConfigScreen(it)
        }
        observe(viewModel.callEndedEvent) {
            // A call ended by the view model leaves the screen the same way as a permission denial
            // does.
            closeOngoingCallScreen()
        }
        observe(viewModel.callContinueLoadingEvent) {
            // setupUiWidgets runs again, re-applying the toolbar, texts and listeners.
            // setOnClickListener replaces earlier listeners, so clicks are not doubled.
            this.onCallContinueLoading()
        }
        observe(viewModel.checkPermissionsEvent) {
            this.onCheckPermissions()
        }
        observe(viewModel.showEndCallWarningEvent) {
            // This is the same dialog the end-call buttons open, so both paths reach callEnded
            // only through its positive button.
            warningDialog.show()
        }
        observe(viewModel.participantConnectEvent) {
            // INVISIBLE, used below, keeps the video view's space in the layout, whereas GONE
            // would let other views move into it.
            requireView().participantVideoView.visibility = View.VISIBLE
        }
        observe(viewModel.participantDisconnectEvent) {
            requireView().participantVideoView.visibility = View.INVISIBLE
        }
        observe(viewModel.toggleAudioEvent) {
            this.onToggleAudioEvent(it)
        }
        observe(viewModel.videoEnableEvent) {
            this.onVideoEnableEvent(it)
        }
        observe(viewModel.otherParticipantCameraEnableEvent) {
            this.onOtherParticipantCameraEnableEvent(it)
        }
    }

    /**
     * Only the positive button has an action: it calls viewModel.callEnded(). The negative button
     * carries no handler here.
     */
    private fun buildWarningDialog(): MaterialDialog =
        MaterialDialog.Builder(requireContext())
            .title(requireContext().getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_title))
            .content(requireContext().getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_content))
            .theme(Theme.LIGHT)
            .positiveText(requireContext().getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_end_visit))
            .negativeText(requireContext().getLocalizedString(preferences.preferredLocale, R.string.end_call_dialog_continue_visit))
            .onPositive { _, _ -> viewModel.callEnded() }
            .build()

    private fun closeOngoingCallScreen() {
        navigator.goBack()
    }

    private fun onCallContinueLoading() {
        setupUiWidgets()
    }

    private fun onCheckPermissions() {
        requestPermissionForCameraAndMicrophone()
    }

    /**
     * The participant's name is shown only while their camera is off. The text comes from the
     * current call and is null when there is none.
     */
    private fun onOtherParticipantCameraEnableEvent(isCameraOn: Boolean) {
        if (isCameraOn) {
            requireView().participantName.visibility = View.GONE
        } else {
            requireView().participantName.text = viewModel.getCurrentCall()?.participantName
            requireView().participantName.visibility = View.VISIBLE
        }
    }

    /**
     * Enabled mic: white icon, background cleared with resource 0, overlay hidden. Disabled mic:
     * dark icon on the white rounded background, overlay shown.
     */
    private fun onToggleAudioEvent(isMicEnabled: Boolean) {
        Log.d(TAG, "toggleAudioEvent: $isMicEnabled")
        if (isMicEnabled) {
            requireView().ongoingcallMuteImg.setImageResource(R.drawable.ic_mic_off_white_24dp)
            requireView().ongoingcallMuteImg.setBackgroundResource(0)
            requireView().ongoingcallMuteLayer.visibility = View.GONE
        } else {
            requireView().ongoingcallMuteImg.setImageResource(R.drawable.ic_mic_off_black87_24dp)
            requireView().ongoingcallMuteImg.setBackgroundResource(R.drawable.white_radius)
            requireView().ongoingcallMuteLayer.visibility = View.VISIBLE
        }

    }

    /**
     * Uses the same pattern as onToggleAudioEvent, applied to the pause button and its overlay.
     */
    private fun onVideoEnableEvent(isVideoEnabled: Boolean) {
        if (isVideoEnabled) {
            requireView().ongoingcallPauseImg.setImageResource(
                R.drawable.ic_videocam_off_white_24dp
            )
            requireView().ongoingcallPauseImg.setBackgroundResource(0)
            requireView().ongoingcallPauseLayer.visibility = View.GONE
        } else {
            requireView().ongoingcallPauseImg.setImageResource(
                R.drawable.ic_videocam_off_black87_24dp
            )
            requireView().ongoingcallPauseImg.setBackgroundResource(R.drawable.white_radius)
            requireView().ongoingcallPauseLayer.visibility = View.VISIBLE
        }

    }

    private fun requestPermissionForCameraAndMicrophone() {
        // When Android says a rationale should be shown, a toast explains why and then the
        // permissions are requested again; the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.CAMERA
            ) ||
            ActivityCompat.shouldShowRequestPermissionRationale(
                requireActivity(),
                Manifest.permission.RECORD_AUDIO
            )
        ) {
            Toast
                .makeText(
                    context,
                    context?.getLocalizedString(preferences.preferredLocale, R.string.consent_required_text),
                    Toast.LENGTH_LONG
                )
                .show()
            requestPermissions(
                arrayOf(
                    Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO
                ),
                CAMERA_MIC_PERMISSION_REQUEST_CODE
            )
        } else {
            // Video is attached without a system prompt only when both permissions are already
            // granted. If either is missing, both are requested.
            if (ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.RECORD_AUDIO
                ) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(
                    requireContext(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                viewModel.apply {
                    attachVideo(requireView().selfVideoView, requireView().participantVideoView)
                }
            } else {
                requestPermissions(
                    arrayOf(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                    ),
                    CAMERA_MIC_PERMISSION_REQUEST_CODE
                )
            }
        }
    }

    /**
     * Runs from onViewCreated and again on callContinueLoadingEvent. Every step overwrites earlier
     * state, so repeating it is harmless.
     */
    private fun setupUiWidgets() {
        (activity as AppCompatActivity).let { activity ->
            activity.setSupportActionBar(requireView().toolbar)
            // The title is set after setSupportActionBar, because supportActionBar refers to the
            // toolbar only from that point.
            activity.supportActionBar?.title = context?.getLocalizedString(preferences.preferredLocale, R.string.ongoingcall_title)
        }
        requireView().ongoingcallPauseTextView.text = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_pause_title)
        requireView().ongoingcallMuteTextView.text = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_mute_title)
        requireView().ongoingcallFlipTextView.text = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_flip_title)
        requireView().ongoingcallEndCallTextView.text = context?.getLocalizedString(preferences.preferredLocale, R.string.tab_item_end_call_title)
        requireView().ongoingcallShowActivitiesButton.text = context?.getLocalizedString(preferences.preferredLocale, R.string.ongoingcall_view_activities)

        // For each control, the icon and its label call the same view-model method, so either one
        // can be tapped.
        requireView().ongoingcallPauseTextView.setOnClickListener { viewModel.pauseOrResumeVideo() }
        requireView().ongoingcallPauseImg.setOnClickListener { viewModel.pauseOrResumeVideo() }
        requireView().ongoingcallMuteTextView.setOnClickListener { viewModel.enableOrDisableLocalMic() }
        requireView().ongoingcallMuteImg.setOnClickListener { viewModel.enableOrDisableLocalMic() }
        requireView().ongoingcallFlipTextView.setOnClickListener { viewModel.switchCamera() }
        requireView().ongoingcallFlipImg.setOnClickListener { viewModel.switchCamera() }
        // Ending a call from the buttons only opens the confirmation dialog; the call ends when
        // its positive button is pressed.
        requireView().ongoingcallEndCallTextView.setOnClickListener { warningDialog.show() }
        requireView().ongoingcallEndCallImg.setOnClickListener { warningDialog.show() }
        requireView().ongoingcallShowActivitiesButton.setOnClickListener { viewModel.gotoScreen(R.string.tab_item_tasks_title) }
    }

    companion object {
        const val TAG: String = "OngoingCallFragment"
        /**
         * Both requestPermissions calls send this code, and onRequestPermissionsResult only reacts
         * to it.
         */
        const val CAMERA_MIC_PERMISSION_REQUEST_CODE = 1

    }

}

// The views of fragment_ongoing_call, looked up by id.
private val View.toolbar: androidx.appcompat.widget.Toolbar get() = findViewById(R.id.toolbar)
/**
 * Each access runs findViewById again, with nothing cached. The property types are non-null, so a
 * missing id fails at the point of access.
 */
private val View.selfVideoView: com.twilio.video.VideoView get() = findViewById(R.id.selfVideoView)
private val View.participantVideoView: com.twilio.video.VideoView get() = findViewById(R.id.participantVideoView)
private val View.participantName: android.widget.TextView get() = findViewById(R.id.participantName)
private val View.ongoingcallPauseImg: android.widget.ImageView get() = findViewById(R.id.ongoingcallPauseImg)
private val View.ongoingcallPauseTextView: android.widget.TextView get() = findViewById(R.id.ongoingcallPauseTextView)
private val View.ongoingcallMuteImg: android.widget.ImageView get() = findViewById(R.id.ongoingcallMuteImg)
private val View.ongoingcallMuteTextView: android.widget.TextView get() = findViewById(R.id.ongoingcallMuteTextView)
private val View.ongoingcallFlipImg: android.widget.ImageView get() = findViewById(R.id.ongoingcallFlipImg)
private val View.ongoingcallFlipTextView: android.widget.TextView get() = findViewById(R.id.ongoingcallFlipTextView)
private val View.ongoingcallEndCallImg: android.widget.ImageView get() = findViewById(R.id.ongoingcallEndCallImg)
private val View.ongoingcallEndCallTextView: android.widget.TextView get() = findViewById(R.id.ongoingcallEndCallTextView)
private val View.ongoingcallPauseLayer: View get() = findViewById(R.id.ongoingcallPauseLayer)
private val View.ongoingcallMuteLayer: View get() = findViewById(R.id.ongoingcallMuteLayer)
private val View.ongoingcallShowActivitiesButton: android.widget.Button get() = findViewById(R.id.ongoingcallShowActivitiesButton)
