/*
 * Shows a yes/no question step in a task runner and records the chosen answer in a shared response
 * object. The host calls initialize with a step, its response and a theme. That binds the inflated
 * child views, fills the header and question text, attaches the selection colouring, restores any
 * saved answer and then wires the click handlers. A click sets the response to true or false and
 * passes that same response object to the callback, if setStepCallback was called. markErrorFields
 * and resetErrorFieldsColors only recolour the question text.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.BooleanStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.BooleanStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

class BooleanStepLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent {

    private val localizationUtils: LocalizationUtils by inject()

    /**
     * These lateinit properties are set only in initialize, so calling markErrorFields,
     * resetErrorFieldsColors or any private helper before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var step: BooleanStep
    lateinit var stepResponse: BooleanStepResponse
    lateinit var taskTheme: TaskTheme
    /**
     * While this is null, answer clicks still update stepResponse but nothing is notified.
     */
    private var stepCallback: StepCallback? = null

    lateinit var stepTitle: TextView
    lateinit var stepDescription: TextView
    lateinit var stepQuestion: TextView
    lateinit var answerYes: AppCompatRadioButton
    lateinit var answerNo: AppCompatRadioButton
    lateinit var booleanStepRadioGroup: RadioGroup
    /**
     * When false, title and description are hidden whatever their content, while the question view
     * depends only on its own text.
     */
    var showHeader: Boolean = true

    /**
     * Inflating with attachToRoot true makes the layout's views children of this ConstraintLayout,
     * which is what lets initViews find them with findViewById.
     */
    init {
        LayoutInflater.from(context)
            .inflate(R.layout.md_step_layout_boolean, this, true)
    }

    private fun addDescription() {
        // Header strings are parsed as compact HTML, so tags in the step text become styling
        // rather than literal characters.
        if (!showHeader || step.description.isNullOrBlank()) {
            stepDescription.visibility = View.GONE
        } else {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text = HtmlCompat.fromHtml(
                step.description, HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }
    }

    private fun addTitle() {
        if (!showHeader || step.text.isNullOrBlank()) {
            stepTitle.visibility = View.GONE
        } else {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
    }
    override fun markErrorFields(stepId: String) {
        // stepId is not used, so the question is recoloured whatever id is passed.
        stepQuestion.setTextColor(taskTheme.actionFailedColor)
    }

    override fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(taskTheme.principalTextColor)
    }

    private fun fillViewsWithExistingData() {
        // A null response leaves both buttons unchecked, so no selection colouring is applied.
        stepResponse.response?.let { response ->
            if (response) {
                answerYes.isChecked = true
            } else {
                answerNo.isChecked = true
            }
        }
    }

    private fun initOptionsCallbacks() {
        // The response is driven by click listeners rather than the checked-change listener, so
        // the programmatic checking in fillViewsWithExistingData neither writes to stepResponse
        // nor notifies the callback.
        answerYes.setOnClickListener {
            stepResponse.response = true
            stepCallback?.notifyResponseChange(stepResponse)
        }
        answerNo.setOnClickListener {
            stepResponse.response = false
            stepCallback?.notifyResponseChange(stepResponse)
        }
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.stepQuestion)
        answerYes = findViewById(R.id.answerYes)
        answerNo = findViewById(R.id.answerNo)
        booleanStepRadioGroup = findViewById(R.id.booleanStepRG)

        addTitle()
        addDescription()

        // A blank question hides the view, while a non-blank one keeps the visibility declared in
        // the inflated layout.
        if (step.question.isNullOrBlank()){
            stepQuestion.visibility = View.GONE
        } else {
            stepQuestion.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        // Button labels go through LocalizationUtils with this view's context instead of being
        // read straight from resources.
        answerYes.text = localizationUtils.getLocalizedString(context, R.string.md_yes)
        answerNo.text = localizationUtils.getLocalizedString(context, R.string.md_no)
    }

    /**
     * The lint suppression covers supportButtonTintList, which is marked as a restricted API.
     */
    @SuppressLint("RestrictedApi")
    private fun applySelectUIChanges(){
        // The selected option gets midnight_blue text and a violet_blue tint, and the other option
        // gets dusk text and a dusk tint. Any checkedId other than the two buttons, such as -1
        // when the group is cleared, leaves the colours unchanged.
        booleanStepRadioGroup.setOnCheckedChangeListener { _, checkedId ->
            val yesButtonColor = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(ContextCompat.getColor(context, R.color.violet_blue))
            )
            val noButtonColor = ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_enabled)),
                intArrayOf(ContextCompat.getColor(context, R.color.dusk))
            )
            when (checkedId) {
                R.id.answerYes -> {
                    answerYes.setTextColor(context.getColor(R.color.midnight_blue))
                    answerNo.setTextColor(context.getColor(R.color.dusk))
                    answerYes.supportButtonTintList = yesButtonColor
                    answerNo.supportButtonTintList = noButtonColor
                }
                R.id.answerNo -> {
                    answerYes.setTextColor(context.getColor(R.color.dusk))
                    answerNo.setTextColor(context.getColor(R.color.midnight_blue))
                    answerYes.supportButtonTintList = noButtonColor
                    answerNo.supportButtonTintList = yesButtonColor
                }
            }
        }
    }

    /**
     * The unchecked casts throw if the step is not a BooleanStep or if stepResponse is null or of
     * another type.
     */
    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        this.step = step as BooleanStep
        this.stepResponse = stepResponse as BooleanStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader

        initViews()
        // The checked-change colouring is attached first, so an existing answer is coloured too.
        applySelectUIChanges()
        fillViewsWithExistingData()
        initOptionsCallbacks()
    }

    /**
     * This can be called before or after initialize, because the click handlers read the field
     * only when a click happens.
     */
    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
