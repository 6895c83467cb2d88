/*
 * Shows an image-choice step, either on its own or as an item inside a form step, and stores the
 * picked value as a string response. A step-specific view model is created lazily from a response
 * taken from the shared task view model. onViewCreated binds and fills the header texts, builds
 * the image grid from the list the view model returns, and then tints the progress bar. Each pick
 * writes the chosen value into that response and reports it through notifyResponseChange.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.ui.taskrunner.adapter.ImageChoiceAdapter
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ImageChoiceStepViewModel
import com.lorvirix.axon.ui.taskrunner.widgets.AutoFitGridLayoutManager
import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.KoinComponent
import org.koin.core.parameter.parametersOf

class ImageChoiceStepFragment : BaseStepFragment(R.layout.md_fragment_image_choice_step), KoinComponent {

    /**
     * The parameter is resolved on first access, so the shared view model's current step must be
     * set and, in the form case, the "step_id" argument must be present by then.
     */
    private val imageChoiceViewModel: ImageChoiceStepViewModel by viewModel {
        parametersOf(
            if (viewModel.currentStep is ImageChoiceStep) {
                viewModel.currentStepResponse as StringStepResponse
            } else {
                // When the current step is not this image choice, its response holds a list of
                // sub-responses, and the one whose step id matches the argument is used; first
                // throws if none matches.
                val stepId = requireArguments().getString("step_id")
                (viewModel.currentStepResponse?.response as List<StepResponse<*>>)
                    .first { it.step.id.stringRepresentation() == stepId } as StringStepResponse
            }
        )
    }
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var imagesRecyclerView: RecyclerView
    private lateinit var imagesProgressBar: ProgressBar

    private fun applyTheme() {
        // Tints the indeterminate spinner with the task's primary colour, and SRC_IN keeps the
        // drawable's shape while replacing its colour. BlendModeColorFilter needs API 29 (Q), so
        // older devices get the equivalent PorterDuff filter.
        imagesProgressBar.indeterminateDrawable.apply {
            colorFilter = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BlendModeColorFilter(viewModel.taskTheme.colorPrimary, BlendMode.SRC_IN)
            } else {
                PorterDuffColorFilter(
                    viewModel.taskTheme.colorPrimary,
                    PorterDuff.Mode.SRC_IN
                )
            }
        }
    }

    private fun initViews(view: View) {
        imageChoiceViewModel.step.also { step ->
            stepTitle = view.findViewById(R.id.stepTitle)
            stepDescription = view.findViewById(R.id.stepDescription)
            stepQuestion = view.findViewById(R.id.stepQuestion)
            imagesRecyclerView = view.findViewById(R.id.imagesRecyclerView)
            imagesProgressBar = view.findViewById(R.id.imagesProgressBar)

            // As a form item the step hides its title and description. As a standalone step it
            // shows the submit bar and the task title, and it shows the text and description only
            // when they are non-blank, rendered from HTML.
            if (step.isFormItem) {
                stepTitle.gone()
                stepDescription.gone()
            } else {
                view.findViewById<View>(R.id.layout_submit_bar).visible()
                step.text?.also { stepText ->
                    if (stepText.isNotBlank()) {
                        stepTitle.visible()
                        stepTitle.text =
                            HtmlCompat.fromHtml(stepText, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    }
                }
                step.description?.also { stepDescriptionText ->
                    if (stepDescriptionText.isNotBlank()) {
                        stepDescription.visible()
                        stepDescription.text = HtmlCompat.fromHtml(
                            stepDescriptionText,
                            HtmlCompat.FROM_HTML_MODE_COMPACT
                        )
                    }
                }
                initTaskTitleView(view.findViewById(R.id.taskTitle))
            }

            // A null or blank question hides the question view; otherwise its HTML is rendered in
            // compact mode.
            step.question?.apply {
                if (isNotBlank()) {
                    stepQuestion.text = HtmlCompat.fromHtml(this, HtmlCompat.FROM_HTML_MODE_COMPACT)
                } else {
                    stepQuestion.gone()
                }
            } ?: run { stepQuestion.gone() }

            setImageChoices(view, imageChoiceViewModel.getImageChoicesList())
        }
    }

    private fun setImageChoices(view: View, imageChoices: List<Pair<Drawable, String>>) {
        // If the loaded images and the step's declared choices differ in count, nothing is bound
        // and the progress bar is hidden.
        if (imageChoices.size != imageChoiceViewModel.step.imageChoices.size) {
            imagesProgressBar.gone()
            return
        }
        // Worked examples: the vertical style gives 1 column, five images give 3 columns, and two
        // images give 2 columns in a single row.
        val numberOfColumns = when {
            imageChoiceViewModel.step.presentationStyleVertical -> 1 // vertical list
            imageChoices.size > 3 -> 3 // 3 column grid
            else -> imageChoices.size // horizontal list
        }

        val imageChoiceClickListener =
            object : ImageChoiceAdapter.OnImageChoiceClickListener {
                // The adapter passes the chosen image's string value, which replaces the response
                // before the whole response is pushed to the base fragment.
                override fun onImageChoiceChange(value: String) {
                    imageChoiceViewModel.stepResponse.response = value
                    notifyResponseChange(imageChoiceViewModel.stepResponse)
                }
            }

        imagesRecyclerView.layoutManager =
            AutoFitGridLayoutManager(context, view.width, numberOfColumns)
        // The current response is passed in, so a value chosen before the list was rebuilt reaches
        // the adapter. The accent and black_60 colours are handed over for the adapter to use.
        imagesRecyclerView.adapter = ImageChoiceAdapter(
            imageChoiceViewModel.step.presentationStyleVertical,
            imageChoices,
            imageChoiceViewModel.stepResponse.response,
            requireContext().getColor(R.color.colorAccent),
            requireContext().getColor(R.color.black_60),
            imageChoiceClickListener
        )
        // The spinner is hidden and the list revealed only after the layout manager and adapter
        // are in place.
        imagesProgressBar.gone()
        imagesRecyclerView.visible()
    }

    /**
     * Views are bound, filled and tinted before the base class's onViewCreated is called.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)
        applyTheme()
        super.onViewCreated(view, savedInstanceState)
    }
}
