/*
 * Ends the task: the positive button stamps the end date and saves with ACTION_END without
 * validation, and the bar is retitled with a localized done label.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.View
import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.SubmitBarButtonsEvent
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import java.util.Date

class CompletionStepFragment : BaseStepFragment(R.layout.md_fragment_completion_step) {

  override fun onPositivePressed(stepAction: StepAction) {
    viewModel.currentStepResponse?.endDate = Date()
    viewModel.onSaveStep(StepAction.ACTION_END, viewModel.currentStepResponse)
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // Posted after super.onViewCreated so the bar's observer already exists when the value is
    // delivered.
    viewModel.changeSubmitBarActionsEvent.postValue(SubmitBarButtonsEvent(localizationUtils.getLocalizedString(requireContext(),R.string.md_done),
      true))
  }
}
