package com.lorvirix.axon.ui.taskrunner.fragments

import android.graphics.Bitmap
import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.ConsentReviewStepResponse
import com.lorvirix.axon.ui.taskrunner.SubmitBarButtonsEvent
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ConsentReviewStepViewModel
import com.lorvirix.axon.ui.taskrunner.widgets.SignatureCallbacks
import com.lorvirix.axon.ui.taskrunner.widgets.SignatureView
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import java.io.ByteArrayOutputStream
import java.util.Date

/**
 * Last consent sub-step: captures a drawn signature and relabels the submit bar's actions as Done
 * and Clear.
 */
class ConsentReviewSignatureFragment :
    MultiScreenSubStepFragment(R.layout.md_fragment_consent_review_signature),
    SignatureCallbacks {

    private val viewModel: TaskRunnerViewModel by sharedViewModel()
    /**
     * Activity-scoped, so the saved signature outlives this fragment's view when the pager
     * recreates it.
     */
    private val consentViewModel: ConsentReviewStepViewModel by sharedViewModel()
    private val localizationUtils by inject<LocalizationUtils>()

    private lateinit var taskTitle: TextView
    private lateinit var signatureView: SignatureView
    private lateinit var stepResponse: ConsentReviewStepResponse

    /**
     * Get an encoded signature image that can be sent to the platform as part of the Consent Review Step
     * @return The signature image as a base64 encoded String
     */
    private fun getBase64EncodedImage(): String? =
        signatureView.createSignatureBitmap()?.let {
            // PNG is lossless, so the quality argument of 100 does not change the output.
            val baos = ByteArrayOutputStream()
            it.compress(Bitmap.CompressFormat.PNG, 100, baos)
            val byteArray = baos.toByteArray()
            // Base64.DEFAULT inserts line breaks into the encoded text; returns null when no
            // bitmap is produced.
            Base64.encodeToString(byteArray, Base64.DEFAULT)
        }

    /**
     * primaryActionEnabled is passed twice, so both flags follow whether a signature is drawn.
     */
    private fun updateSubmitBar(primaryActionEnabled: Boolean) = viewModel.changeSubmitBarActionsEvent.setValue(
        SubmitBarButtonsEvent(
            localizationUtils.getLocalizedString(requireContext(), R.string.md_done),
            true,
            primaryActionEnabled,
            localizationUtils.getLocalizedString(
                requireContext(),
                R.string.md_consent_signature_clear
            ),
            primaryActionEnabled
        )
    )

    /**
     * Backing method for onBackPressed on consent screen
     * @return true if the event was consumed, false if not
     */
    override fun onBackPressed(): Boolean {
        // Always consumes back, after restoring the default submit bar actions.
        viewModel.resetSubmitBarActions()
        return true
    }

    /**
     * Backing method for negative button press on consent screen
     * @return true if the event was consumed, false if not
     */
    override fun onNegativePressed(): Boolean {
        signatureView.clearSignature()
        // Indicate that this callback is not consuming the click event
        return false
    }

    /**
     * Backing method for positive button press on consent screen
     * Here we set the signature and end timestamp if a signature was drawn.
     * @return true if the event was consumed, false if not
     */
    override fun onPositivePressed(): Boolean {
        // Without a drawn signature, endDate and signatureB64 are left untouched; each successful
        // press overwrites both.
        return if (signatureView.isSignatureDrawn()) {
            stepResponse.endDate = Date()
            stepResponse.setSignatureB64(getBase64EncodedImage())
            viewModel.resetSubmitBarActions()
            true
        } else {
            // Returns false so the press is not consumed and the flow stays on this screen.
            Toast.makeText(context, localizationUtils.getLocalizedString(requireContext(), R.string.md_error_invalid_signature), Toast.LENGTH_SHORT).show()
            false
        }
    }

    override fun onResume() {
        super.onResume()
        // Re-syncs the bar on every resume, since other sub-steps may have changed it meanwhile.
        updateSubmitBar(signatureView.isSignatureDrawn())
    }

    override fun onSignatureCleared() {
        signatureView.background = resources.getDrawable(R.drawable.bg_consent_signature, null)
        updateSubmitBar(false)
    }

    override fun onSignatureStarted() {
        signatureView.background = resources.getDrawable(R.drawable.bg_consent_signature_not_empty, null)
        updateSubmitBar(true)
    }

    override fun onStop() {
        super.onStop()
        // Saved here and restored in onViewCreated, keeping the drawing across view recreation.
        consentViewModel.signatureSavedState  = signatureView.onSaveInstanceState()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        taskTitle = view.findViewById(R.id.taskTitle)
        taskTitle.text = viewModel.taskTitle
        view.findViewById<TextView>(R.id.title).text = localizationUtils.getLocalizedString(requireContext(), R.string.md_consent_signature_title)
        view.findViewById<TextView>(R.id.summary).text = localizationUtils.getLocalizedString(requireContext(), R.string.md_consent_signature_instruction)

        // Must be assigned before onPositivePressed runs, or the lateinit access throws.
        stepResponse = viewModel.consentReviewStepResponse
        view.findViewById<TextView>(R.id.title).setTextColor(viewModel.taskTheme.principalTextColor)
        signatureView = view.findViewById(R.id.layout_consent_review_signature)
        signatureView.callbacks = this

        // Restore signature state, if applicable
        consentViewModel.signatureSavedState?.let {
            signatureView.onRestoreInstanceState(it)
            // Background and bar state are applied explicitly here to match the restored drawing.
            if (signatureView.isSignatureDrawn()) {
                onSignatureStarted()
            } else {
                onSignatureCleared()
            }
        }
    }
}
