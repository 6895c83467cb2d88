/*
 * Gets the activity-scoped TaskRunnerViewModel and ConsentReviewStepViewModel through Koin's
 * sharedViewModel. The answer it writes therefore lands on the same ConsentReviewStepResponse the
 * other consent sub-steps read. onResume relabels the shared submit bar as agree and disagree.
 * Each button handler and back calls resetSubmitBarActions to restore the default bar. The
 * positive button does not navigate by itself: it posts onForcePositivePressedEvent on the shared
 * consent view model.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.View
import android.webkit.WebView
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.SubmitBarButtonsEvent
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ConsentReviewStepViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

import java.util.Date

/**
 * First consent sub-step: shows the consent HTML. Agree sets the answer true and moves on,
 * decline sets it false and leaves the step with that answer.
 */
class ConsentReviewHtmlFragment :
    MultiScreenSubStepFragment(R.layout.md_fragment_consent_review_html) {

    private val viewModel: TaskRunnerViewModel by sharedViewModel()
    private val consentViewModel: ConsentReviewStepViewModel by sharedViewModel()
    private val localizationUtils by inject<LocalizationUtils>()

    override fun onBackPressed(): Boolean {
        // The default Next/Skip bar is restored before back is handled.
        viewModel.resetSubmitBarActions()
        return true
    }

    override fun onNegativePressed(): Boolean {
        // Only a decline stamps endDate. Agree leaves it for a later consent sub-step to set.
        viewModel.consentReviewStepResponse.apply { response = false; endDate = Date() }
        viewModel.resetSubmitBarActions()
        // Saved and left as answered: the base negative action would skip the step and clear the answer.
        viewModel.onSaveStep(StepAction.ACTION_NEXT, viewModel.consentReviewStepResponse)
        return false
    }

    override fun onPositivePressed(): Boolean {
        viewModel.consentReviewStepResponse.response = true
        viewModel.resetSubmitBarActions()
        // The value is set to true on every press, so observers react to each agree.
        consentViewModel.onForcePositivePressedEvent.value = true
        return false
    }

    override fun onResume() {
        super.onResume()
        // Done in onResume rather than onViewCreated, so the bar is relabelled each time this
        // fragment returns to the foreground.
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
        // Missing consent HTML loads an empty page.
        view.findViewById<WebView>(R.id.consentWebView).loadDataWithBaseURL(
            null, viewModel.consentReviewStepResponse.getConsentHtmlContent() ?: "", "text/html", "utf-8", null
        )
    }
}
