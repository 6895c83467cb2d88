package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.SubmitBarButtonsEvent
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ConsentReviewStepViewModel
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

/**
 * First consent sub-step: shows the consent HTML. Agree sets the answer true and moves on,
 * decline sets it false and leaves the step through the base negative action.
 */
class ConsentReviewHtmlFragment :
    MultiScreenSubStepFragment(R.layout.md_fragment_consent_review_html) {

    private val viewModel: TaskRunnerViewModel by sharedViewModel()
    private val consentViewModel: ConsentReviewStepViewModel by sharedViewModel()
    private val localizationUtils by inject<LocalizationUtils>()

    override fun onBackPressed(): Boolean {
        viewModel.resetSubmitBarActions()
        return true
    }

    override fun onNegativePressed(): Boolean {
        viewModel.consentReviewStepResponse.response = false
        viewModel.resetSubmitBarActions()
        return true
    }

    override fun onPositivePressed(): Boolean {
        viewModel.consentReviewStepResponse.response = true
        viewModel.resetSubmitBarActions()
        consentViewModel.onForcePositivePressedEvent.value = true
        return false
    }

    override fun onResume() {
        super.onResume()
        viewModel.changeSubmitBarActionsEvent.value = SubmitBarButtonsEvent(
            positiveText = localizationUtils.getLocalizedString(requireContext(), R.string.md_consent_review_agree),
            positiveEnabled = true,
            negativeVisible = true,
            negativeText = localizationUtils.getLocalizedString(requireContext(), R.string.md_consent_review_disagree),
            negativeEnabled = true
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.taskTitle).text = viewModel.taskTitle
        view.findViewById<WebView>(R.id.consentWebView).loadDataWithBaseURL(
            null, viewModel.consentReviewStepResponse.getConsentHtmlContent() ?: "", "text/html", "utf-8", null
        )
    }
}
