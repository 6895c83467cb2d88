/*
 * Runs one task-runner step by tying its view and the shared submit bar to the
 * TaskRunnerViewModel. onViewCreated finds the submit bar and enables the positive button whenever
 * the current response is complete. For the listed step types it only sets up the bar; for other
 * types it also initializes a StepLayout with the current step and response. The positive button
 * validates through the view model and then saves, and the negative button asks the view model
 * about skipping. Events on changeSubmitBarActionsEvent can retitle, enable or re-wire the bar
 * buttons at any time.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.lorvirix.axon.R
import com.lorvirix.axon.cs.CSLayoutStep
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.FormSubStep
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.ui.taskrunner.layouts.StepCallback
import com.lorvirix.axon.ui.taskrunner.layouts.StepLayout
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel
import java.util.Date

/**
 * Open so subclasses pass their layout and can override the button handlers; it is also the
 * StepCallback given to its StepLayout.
 */
open class BaseStepFragment(@LayoutRes layoutId: Int) : Fragment(layoutId),
  StepCallback {

  /**
   * sharedViewModel gives every step fragment the same view model, so all of them read one current
   * step and response.
   */
  val viewModel: TaskRunnerViewModel by sharedViewModel()
  val localizationUtils: LocalizationUtils by inject()

  /**
   * Found in onViewCreated; if the layout has no such view, every bar call below does nothing
   * through the safe calls.
   */
  private var submitBar: SubmitBar? = null
  private var inputMethodManager: InputMethodManager? = null

  open fun onNegativePressed() {
    inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
    viewModel.checkForSkipDialog()
  }

  /**
   * A failed validation leaves the bar, the response and the edit baseline unchanged.
   */
  open fun onPositivePressed(stepAction: StepAction) {
    if (validateStepResponse()) {
      inputMethodManager?.hideSoftInputFromWindow(view?.windowToken, 0)
      // The end date is stamped on the live response before it is handed to onSaveStep.
      viewModel.currentStepResponse?.endDate = Date()
      viewModel.onSaveStep(stepAction, viewModel.currentStepResponse)
      viewModel.stepResponseBeforeEdit = null
      submitBar?.clearActions()
    }
  }

  private fun initSubmitBar() {
    submitBar?.setNegativeTitle(localizationUtils.getLocalizedString(requireContext(), R.string.md_step_skip))
    setSubmitBarViewsActionsListeners()

    // Bound to viewLifecycleOwner, so the observer is removed with the view. A false or null
    // positiveEnabled leaves the button as it is, and a null negativeEnabled disables the negative
    // action.
    viewModel.changeSubmitBarActionsEvent
      .observe(viewLifecycleOwner, Observer {
        initSubmitBarActionValues(it.positiveText, it.negativeText)
        if (it.positiveEnabled == true) {
          setPositiveButtonEnabled(true)
        }
        if (it.resetActionButtonListenersToDefault == true) {
          setSubmitBarViewsActionsListeners()
        }
        setNegativeButtonVisibility(it.negativeVisible)
        submitBar?.setNegativeActionEnabled(it.negativeEnabled == true)
      })
    // Runs after the observer is attached, so the observer is already listening for whatever this
    // triggers.
    viewModel.resetSubmitBarActions()
  }

  private fun initSubmitBarActionValues(positiveTitle: String?, negativeTitle: String?) {
    submitBar?.setPositiveTitle(positiveTitle)
    submitBar?.setNegativeTitle(negativeTitle)
  }

  private fun onCancelEditPressed() {
    viewModel.confirmCancelEditing()
  }

  private fun setNegativeButtonVisibility(visible: Boolean) {
    if (visible) {
      // The handler is set again each time the button is shown, because listeners can be reset by
      // events.
      submitBar?.setNegativeAction(::onNegativePressed)
      submitBar?.negativeView?.visibility = View.VISIBLE
    } else {
      submitBar?.negativeView?.visibility = View.GONE
    }
  }

  private fun setPositiveButtonEnabled(enabled: Boolean) {
    if (enabled) submitBar?.setPositiveActionEnabled() else submitBar?.setPositiveActionDisabled()
  }

  /**
   * Adds the proper listener to the submit bar positive button depending on the step
   * being edited or not, and shows the negative button only for optional steps
   */
  private fun setSubmitBarViewsActionsListeners() {
    // With no current step, no listeners are set at all.
    viewModel.currentStep?.let {
      submitBar?.apply {
        setPositiveAction {
          // isEditing is read on each click, not when the listener is set.
          if (viewModel.isEditing) onPositivePressed(StepAction.ACTION_SAVE)
          else onPositivePressed(StepAction.ACTION_NEXT)
        }
        setNegativeButtonVisibility(it.isOptional)
      }
    }
  }

  private fun validateStepResponse(): Boolean {
    // With no current response, validation is skipped and true is returned, so the caller still
    // saves.
    var validResponse = true
    // The step layout (or the root) is highlighted when it is a FormSubStep; a null view only skips
    // the highlighting.
    (view?.findViewById<View>(R.id.stepView) ?: view).let {
      val isFormStep = it is FormSubStep
      if (isFormStep) (it as FormSubStep).resetErrorFieldsColors()
      viewModel.currentStepResponse?.let { currentStepResponse ->
        when (val validationResult =
          viewModel.validateStepResponse(requireContext(), currentStepResponse)) {
          is StepValidationResult.Invalid -> {
            Toast.makeText(context, validationResult.errorMsg, Toast.LENGTH_SHORT).show()

            if (isFormStep) (it as FormSubStep).markErrorFields(validationResult.stepId)
            // disables the save button for image capture steps
            else if (viewModel.currentStep is ImageCaptureStep) submitBar?.setPositiveActionDisabled()

            validResponse = false
          }
          is StepValidationResult.Valid -> validResponse = true
        }
      }
    }
    return validResponse
  }

  fun initTaskTitleView(taskTitle: TextView?) {
    // A null title hides the view. A non-null title is only set as text and does not make a hidden
    // view visible.
    if (viewModel.taskTitle == null) {
      taskTitle?.visibility = View.GONE
    } else {
      taskTitle?.text = viewModel.taskTitle
    }
  }

  /**
   * When [StepCallback.notifyResponseChange] is called, we irremediably unmark the current step as skipped
   */
  override fun notifyResponseChange(stepResponse: StepResponse<*>) {
    // Clears the skipped flag and then saves with ACTION_NONE, which stores the response without
    // moving to another step.
    viewModel.markResponseAsSkipped(stepResponse, false)
    viewModel.onSaveStep(StepAction.ACTION_NONE, stepResponse)
  }

  private fun initStepView(stepView: StepLayout) {

    (viewModel.currentStep?.let { stepToDisplay ->
      val existingStepResponse = viewModel.currentStepResponse

      // The bar is set up before initialize, so the layout's first callbacks find the listeners
      // and observer already in place.
      initSubmitBar()
      stepView.apply {
        setStepCallback(this@BaseStepFragment)
        if (stepView is CSLayoutStep) {
          stepView.csTaskHelper = viewModel.csTaskHelper
        }
        initialize(stepToDisplay, existingStepResponse, viewModel.taskTheme)
        // An existing response is saved again right away, which also clears any skipped mark on
        // it.
        existingStepResponse?.let {
          notifyResponseChange(it)
        }
      }

      if (viewModel.isEditing) {
        // The baseline is a copy taken after initialize and the re-save, so later changes to the
        // live response leave it as it is.
        viewModel.stepResponseBeforeEdit = existingStepResponse?.copy()
      }
    })
  }


  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    submitBar = view.findViewById(R.id.layout_submit_bar)
    inputMethodManager =
      requireContext().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    viewModel.currentStepResponseCompleted.observe(viewLifecycleOwner, Observer {
      setPositiveButtonEnabled(it)
    })

    val stepView = view.findViewById<View>(R.id.stepView)

    // These types do not have their StepLayout initialized here. They still get the bar, the
    // re-save of their response and the edit baseline.
    if (viewModel.currentStep?.type in listOf(
        StepType.Form,
        StepType.Location,
        StepType.ImageChoice,
        StepType.ValuePicker,
        StepType.GoogleFitPermissions,
        StepType.ReviewStep
      )
    ) {
      initSubmitBar()
      viewModel.currentStepResponse?.let {
        notifyResponseChange(it)
      }
      if (viewModel.isEditing) {
        viewModel.stepResponseBeforeEdit = viewModel.currentStepResponse?.copy()
      }
    } else {
      // The child with id stepView is tried first, and the root view only if that child is not a
      // StepLayout.
      if (stepView is StepLayout) {
        initStepView(stepView)
        val taskTitle = view.findViewById<TextView>(R.id.taskTitle)
        initTaskTitleView(taskTitle)
      } else if (view is StepLayout) {
        initStepView(view)
        val taskTitle = view.findViewById<TextView>(R.id.taskTitle)
        initTaskTitleView(taskTitle)
      }
    }
  }
}
