/*
 * Renders a form step as a vertical stack of child step views inside a scroll view, and highlights
 * the fields the view model flags as invalid. On view creation it subscribes to the view model's
 * validation and reset signals. It then fills the title and description and builds one child per
 * visible form item. Location, ValuePicker and ImageChoice items become child fragments in
 * inflated containers, FormSection items become heading views, and other types become StepLayout
 * views seeded with any saved response. Containers and layouts are tagged with their step id, and
 * the error lookups match children by that tag.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.core.view.children
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.ui.taskrunner.layouts.AutocompleteStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.BooleanStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.ContinuousScaleStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.DateTimeStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.EmailStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.FormSubStep
import com.lorvirix.axon.ui.taskrunner.layouts.IntegerScaleStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.NumericStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.StepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.TextChoiceStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.TextScaleStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.TextStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.TimeIntervalStepLayout
import com.lorvirix.axon.ui.taskrunner.layouts.TimeOfDayStepLayout

import kotlin.random.Random

import org.koin.core.KoinComponent

/**
 * A [BaseStepFragment] with a set of form layouts embedded. A [FormStep] is composed of multiple [Step]s,
 * which represent a section of the form. FormStepFragment uses [StepLayout] views to represent
 * each of the child steps of a FormStep.
 */
class FormStepFragment : BaseStepFragment(R.layout.md_fragment_form_step), KoinComponent {

    /**
     * Bound in initViews, so reading any of these lateinit views before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var stepTitle: TextView
    lateinit var stepDescription: TextView
    lateinit var formContainer: ViewGroup
    lateinit var scrollView: NestedScrollView

    /**
     * Adds a [Fragment] to the provided [ViewGroup] with the provided step ID.
     */
    private fun addFragment(parent: ViewGroup, stepId: String, fragment: Fragment) {
        // Inflated with attachToRoot false so the container gets the parent's layout params but is
        // only attached by the explicit addView below.
        val fragParent =
            LayoutInflater.from(context).inflate(
                R.layout.md_layout_fragment_step,
                parent,
                false
            )
        // The container carries the step id as its tag, the same key used for the fragment tag in
        // the transaction.
        fragParent.tag = stepId
        // FragmentTransaction.add needs a container view id. Seeding with the step id gives the
        // same id when the view is rebuilt. nextInt(Int.MAX_VALUE) yields 0 until Int.MAX_VALUE,
        // so the id is never negative.
        fragParent.id = Random(stepId.hashCode()).nextInt(Int.MAX_VALUE)
        parent.addView(fragParent)

        fragment.arguments = Bundle().apply {
            putString("step_id", stepId)
        }
        // A restored child fragment for this step attaches to the rebuilt container by itself.
        if (childFragmentManager.findFragmentByTag(stepId) != null) return
        // commit only schedules the transaction, so the child fragment is attached after this
        // method returns, not during it.
        childFragmentManager
            .beginTransaction()
            .add(fragParent.id, fragment, stepId)
            .commit()
    }

    /**
     * Builds view hierarchy for FormStep and populates step views with existing result, if any.
     */
    private fun buildFormStepView() {
        // Passed to every StepLayout's initialize call below.
        val isAuthentication = viewModel.taskType == TaskType.Authentication

        // The current step must be a FormStep; any other type makes this cast throw
        // ClassCastException.
        val formStep = viewModel.currentStep as FormStep
        val stepResult = viewModel.getFormStepResponse(formStep)
        // Hidden items get neither a view nor a divider, and the index below counts only visible
        // items.
        val visibleFields = formStep.formItems.filter { !it.isHidden }
        visibleFields.forEachIndexed { index, step ->
            val stepResponse = stepResult.response?.find { it.step.id == step.id }
            when (step.type) {
                // These three fragment-based types are not handed stepResponse here.
                StepType.Location -> {
                    val locationStepFragment = LocationStepFragment()
                    val stepId = step.id.stringRepresentation()
                    addFragment(formContainer, stepId, locationStepFragment)
                }
                StepType.ValuePicker -> {
                    val valuePickerStepFragment = ValuePickerStepFragment()
                    val stepId = step.id.stringRepresentation()
                    addFragment(formContainer, stepId, valuePickerStepFragment)
                }
                StepType.ImageChoice -> {
                    val imageChoiceStepFragment = ImageChoiceStepFragment()
                    val stepId = step.id.stringRepresentation()
                    addFragment(formContainer, stepId, imageChoiceStepFragment)
                }
                // Section headings get no tag, so validation lookups by step id never match them.
                StepType.FormSection -> {
                    val inflater = LayoutInflater.from(requireContext())
                    val stepView =
                        inflater.inflate(R.layout.md_step_layout_form_section, formContainer, false)
                    val title = stepView.findViewById<TextView>(R.id.title)
                    title.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
                    formContainer.addView(stepView)
                }
                else -> {
                    // buildStepView throws IllegalArgumentException for types it does not list,
                    // which stops the rest of the form from being built.
                    val stepView = buildStepView(step.type, formContainer)
                    (stepView as? StepLayout)?.apply {
                        initialize(step, stepResponse, viewModel.taskTheme, isAuthentication)
                        setStepCallback(this@FormStepFragment)
                    }
                    // This tag is the value showValidationError compares against the step id it
                    // receives.
                    stepView.tag = step.id.stringRepresentation()
                    formContainer.addView(stepView)
                }
            }
            // For example, with three visible items, dividers follow indexes 0 and 1, so the order
            // is item, divider, item, divider, item.
            val isLast = index == visibleFields.lastIndex
            if (!isLast) {
                // attachToRoot true appends the divider straight to formContainer.
                LayoutInflater.from(requireContext())
                    .inflate(R.layout.md_form_step_divider, formContainer, true)
            }
        }
    }

    /**
     * Returns a [View] for a given [StepType].
     */
    private fun buildStepView(stepType: StepType, parent: ViewGroup): View = when (stepType) {
        StepType.Autocomplete -> AutocompleteStepLayout(parent.context)
        StepType.Boolean -> BooleanStepLayout(parent.context)
        StepType.ContinuousScale -> ContinuousScaleStepLayout(parent.context)
        StepType.Date -> DateTimeStepLayout(parent.context)
        StepType.Email -> EmailStepLayout(parent.context)
        StepType.IntegerScale -> IntegerScaleStepLayout(parent.context)
        StepType.Numeric -> NumericStepLayout(parent.context)
        StepType.Text -> TextStepLayout(parent.context)
        StepType.TextChoice -> TextChoiceStepLayout(parent.context)
        StepType.TimeInterval -> TimeIntervalStepLayout(parent.context)
        StepType.TimeOfDay -> TimeOfDayStepLayout(parent.context)
        StepType.TextScale -> TextScaleStepLayout(parent.context)
        else -> throw IllegalArgumentException(
            "Step type $stepType is not supported in form steps"
        )
    }

    private fun initViews(view: View) {
        stepTitle = view.findViewById(R.id.stepTitle)
        stepDescription = view.findViewById(R.id.stepDescription)
        formContainer = view.findViewById(R.id.form_container)
        scrollView = view.findViewById(R.id.scroll_view)

        // The description starts hidden and shows only when there is text. The title keeps the
        // layout's own visibility unless text is present.
        stepDescription.visibility = View.GONE
        val formStep = viewModel.currentStep as FormStep
        if (!formStep.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(formStep.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        if (!formStep.description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text =
                HtmlCompat.fromHtml(formStep.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

        initTaskTitleView(view.findViewById(R.id.taskTitle))
        // Runs after formContainer is bound, because buildFormStepView adds every child to it.
        buildFormStepView()
    }

    private fun resetValidationError() {
        // Only children that are FormSubStep are cleared. Dividers, headings and other views are
        // skipped.
        formContainer.children.forEach { child ->
            if (child is FormSubStep) {
                child.resetErrorFieldsColors()
            }
        }
    }

    private fun showValidationError(stepId: String) {
        // Children are walked in order. Each FormSubStep before the match is reset, the match is
        // marked, and the loop returns. For example, with children A, B and C where B matches, A
        // is reset, B is marked and C is left as it was.
        formContainer.children.forEach { child ->
            if (child is FormSubStep) {
                if (child.tag == stepId) {
                    child.markErrorFields(stepId)
                    // Scrolls vertically to the matching child's top offset within formContainer.
                    scrollView.scrollTo(0, child.top)
                    return
                } else {
                    child.resetErrorFieldsColors()
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers use viewLifecycleOwner, so they stop when the view is destroyed. LiveData
        // delivers values only once that lifecycle is started, which comes after initViews has
        // bound the views below.
        viewModel.stepValidationResult.observe(viewLifecycleOwner) { stepId ->
            showValidationError(stepId)
        }
        viewModel.resetErrorFields.observe(viewLifecycleOwner) {
            resetValidationError()
        }
        initViews(view)
    }
}
