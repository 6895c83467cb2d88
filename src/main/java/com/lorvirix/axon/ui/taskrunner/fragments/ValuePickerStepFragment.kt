/*
 * Renders one value-picker step, either on its own or as an item inside a form, and writes the
 * chosen value into a shared string response. onViewCreated finds the response and step through
 * the shared task-runner view model, builds the views, wires the picker dialog, then loads the
 * label and value lists from this fragment's own view model and pre-selects the entry that matches
 * the stored response. Confirming a choice in the dialog writes the value to the response, shows
 * its label and calls notifyResponseChange. Validation and reset events from the shared view model
 * recolor the question text.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textview.MaterialTextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.ValuePickerStep
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ValuePickerStepViewModel
import com.lorvirix.axon.ui.taskrunner.widgets.OutlinedTextView

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent

class ValuePickerStepFragment : BaseStepFragment(R.layout.md_fragment_value_picker_step), KoinComponent {


    private val valuePickerStepViewModel by viewModel<ValuePickerStepViewModel>()

    lateinit var step: ValuePickerStep
    lateinit var stepResponse: StringStepResponse

    /**
     * -1 means nothing chosen; the dialog then opens with no row checked and OK does nothing.
     */
    var selectedIndex: Int = -1

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: MaterialTextView
    private lateinit var fakeSpinnerView: OutlinedTextView

    /**
     * choicesText and choicesValues are parallel lists, so one index gives both a label and its
     * stored value. setPickerValues fills them during onViewCreated, before any click can reach
     * the dialog.
     */
    private lateinit var choicesText: List<String>
    private lateinit var choicesValues: List<String>

    private fun initOptionsCallbacks() {

        fakeSpinnerView.setOnClickListener {
            // Tapping a row sets selectedIndex at once, even if the user then cancels, so
            // reopening the dialog starts from the last tapped row.
            MaterialAlertDialogBuilder(
                    requireContext()
            ).setTitle(
                    R.string.md_value_picker_step_select
            ).setSingleChoiceItems(
                    choicesText.toTypedArray(),
                    selectedIndex
            ) { _, pos -> selectedIndex = pos }
                    .setNegativeButton(
                            android.R.string.cancel,
                            null
                    )
                    .setPositiveButton(
                            android.R.string.ok,
                            { dialog, _ ->
                                if (selectedIndex >= 0) {
                                    // Only a row that has actually been chosen reaches the
                                    // response.
                                    updateResultWithIndex(selectedIndex)
                                    dialog.dismiss()
                                }
                            }
                    ).show()
        }
    }

    private fun initViews(view: View) {
        stepTitle = view.findViewById(R.id.stepTitle)
        stepDescription = view.findViewById(R.id.stepDescription)
        stepQuestion = view.findViewById(R.id.question)
        fakeSpinnerView = view.findViewById(R.id.fake_spinner_layout)

        // A form item keeps only its question, while a standalone step shows the submit bar, the
        // task title and whatever title and description it has.
        if (step.isFormItem) {
            stepTitle.visibility = View.GONE
            stepDescription.visibility = View.GONE
        } else {
            view.findViewById<View>(R.id.layout_submit_bar).visibility = View.VISIBLE
            initTaskTitleView(view.findViewById(R.id.taskTitle))

            if (!step.text.isNullOrBlank()) {
                stepTitle.visibility = View.VISIBLE
                // Step texts may hold HTML markup, which is rendered in compact mode.
                stepTitle.text = HtmlCompat.fromHtml(step.text!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }

            if (!step.description.isNullOrBlank()) {
                stepDescription.visibility = View.VISIBLE
                stepDescription.text =
                        HtmlCompat.fromHtml(step.description!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }

        if (!step.question.isNullOrBlank()) {
            stepQuestion.text = HtmlCompat.fromHtml(step.question!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepQuestion.visibility = View.GONE
        }
    }

    private fun markErrorFields(stepId: String) {
        // In a form every item fragment sees the same event, so only the item whose id matches is
        // highlighted.
        if (stepId == step.id.stringRepresentation()) {
            stepQuestion.setTextColor(ContextCompat.getColor(requireContext(), R.color.emphasis))
        }

    }

    private fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(
                ContextCompat.getColor(
                        requireContext(),
                        R.color.md_step_text_entry_color
                )
        )
    }

    /**
     * For values ["a", "b", "c"] and a stored response "b", the match is index 1: its label is
     * shown, "b" is written back and a change is reported. With no match, nothing is selected.
     */
    private fun setPickerValues(pair: Pair<List<String>, List<String>>) {
        choicesText = pair.first
        choicesValues = pair.second

        val preSelectedIndices =
                choicesValues.withIndex().filter { v -> v.value == (stepResponse.response) }

        preSelectedIndices.firstOrNull { v -> v.index >= 0 }?.run {
            updateResultWithIndex(this.index)
            selectedIndex = this.index
        }
    }

    /**
     * The index must be valid in both parallel lists.
     */
    fun updateResultWithIndex(index: Int) {
        stepResponse.response = choicesValues[index]
        fakeSpinnerView.text = choicesText[index]
        fakeSpinnerView.setTextColor(resources.getColor(R.color.black_87, requireContext().theme))
        notifyResponseChange(stepResponse)
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        // When the picker is the current step, the whole response is its own. Otherwise the
        // current response holds the form's item responses, matched by the step_id argument, and
        // first() throws if none matches.
        stepResponse = if (viewModel.currentStep is ValuePickerStep) {
            viewModel.currentStepResponse as StringStepResponse
        } else {
            // Inside a form: pick this item's response out of the form's response list
            val stepId = requireArguments().getString("step_id")
            (viewModel.currentStepResponse?.response as List<StepResponse<*>>).first { e -> e.step.id.stringRepresentation() == stepId } as StringStepResponse
        }

        step = stepResponse.step as ValuePickerStep

        viewModel.stepValidationResult.observe(
                viewLifecycleOwner,
                Observer { id -> markErrorFields(id) }
        )

        viewModel.resetErrorFields.observe(
                viewLifecycleOwner,
                Observer { resetErrorFieldsColors() }
        )

        initViews(view)
        initOptionsCallbacks()

        setPickerValues(valuePickerStepViewModel.getValuePickerList(step))

        // This local currentStep is the current step, which may be the enclosing form, not this picker.
        val currentStep = viewModel.currentStep
        // initViews showed the submit bar for non-form-item steps, so inside a form it is removed
        // from the hierarchy here.
        if (currentStep?.type == StepType.Form) {
            (view as ViewGroup).removeView(view.findViewById(R.id.layout_submit_bar))
        }

        // The base class receives the view only after step and stepResponse have been set.
        super.onViewCreated(
                view,
                savedInstanceState
        )
    }
}
