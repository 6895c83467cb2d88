/*
 * Lets the user type a number for a numeric step and keeps a response object in sync with the
 * typed text. The host calls initialize with the step, its response and display options. That call
 * stores them, binds the inflated views, restores any saved number into the field and then
 * attaches a text watcher. Each edit parses the text as a Double or an Int, depending on the
 * step's decimal flag. It writes the result, or null, into the shared response and reports it
 * through the callback if one is set. markErrorFields and resetErrorFieldsColors switch the
 * field's error look on and off.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat

import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.NumberStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * This class represents a layout for a Numeric Step, allowing the user to enter numbers.
 *
 * @see Step
 * @see ConstraintLayout
 */

class NumericStepLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent {

    /**
     * Set only by initialize; any method that reads it or the views before initialize throws.
     */
    private lateinit var step: NumericStep
    /**
     * The object passed to initialize is changed in place on every edit and handed to the
     * callback.
     */
    private lateinit var stepResponse: NumberStepResponse
    private var stepCallback: StepCallback? = null
    /**
     * When false, the title and description stay hidden even if the step has text for them.
     */
    private var showHeader: Boolean = true
    private var taskTheme: TaskTheme? = null

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var textEntry: TextInputLayout
    private lateinit var question: TextView

    private val localizationUtils by inject<LocalizationUtils>()

    init {
        // Attaching to this view makes the child views exist before initViews looks them up by id.
        LayoutInflater.from(context)
                .inflate(R.layout.md_step_layout_numeric, this, true)
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        textEntry = findViewById(R.id.stepEdittextViewContainer)
        question = findViewById(R.id.question)

        addTitle()
        addDescription()

        // The container's floating hint is turned off, so the hint set on the inner EditText below
        // shows as plain placeholder text.
        textEntry.isHintEnabled = false
        textEntry.suffixText = step.units

        if (step.placeholder != null) {
            textEntry.editText?.hint = step.placeholder
        } else {
            textEntry.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_layout_text)
        }

        // Signed input is always allowed, and the decimal flag is added only for decimal steps,
        // matching the Double-or-Int parsing in onTextChanged.
        if (step.useDecimal) {
            textEntry.editText?.inputType = InputType.TYPE_CLASS_NUMBER.or(InputType.TYPE_NUMBER_FLAG_DECIMAL).or(InputType.TYPE_NUMBER_FLAG_SIGNED)
        } else {
            textEntry.editText?.inputType = InputType.TYPE_CLASS_NUMBER.or(InputType.TYPE_NUMBER_FLAG_SIGNED)
        }

        // Rendered as HTML when present; a null or empty question removes the view from layout
        // entirely.
        if (step.question != null && step.question.isNotEmpty()) {
            question.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            question.visibility = View.GONE
        }
    }

    /**
     * Runs before the watcher is attached, so restoring the saved number does not fire a
     * response-change notification; a saved Double 3.0 shows as "3.0".
     */
    private fun fillViewsWithExistingData() {
        if (stepResponse.response != null) {
            val number: Number? = stepResponse.response
            textEntry.editText?.setText(number.toString())
        }
    }

    private fun setOnTextChangeListenerLogic() {
        textEntry.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(textChanged: Editable) {
                // The stroke colour only tracks whether the field has any text, not whether it
                // parses.
                if (textChanged.toString().isNotEmpty()) {
                    textEntry.boxStrokeColor = ContextCompat.getColor(context, R.color.dark_blue_gray)
                } else {
                    textEntry.boxStrokeColor = ContextCompat.getColor(context, R.color.very_light_pink_four)
                }
            }

            override fun onTextChanged(textChanged: CharSequence, start: Int, before: Int, count: Int) {
                // With useDecimal false, "12" gives 12 and "1.5" or "-" gives null; with
                // useDecimal true, "1.5" gives 1.5.
                var number: Number? = null
                if (!textChanged.isBlank()) {
                    number = if (step.useDecimal) textChanged.toString().toDoubleOrNull() else textChanged.toString().toIntOrNull()
                }

                // A blank or unparsable text overwrites any earlier answer with null, so the host
                // sees the answer cleared.
                stepResponse.response = number
                stepCallback?.notifyResponseChange(stepResponse)
            }

            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
        })
    }

    private fun addTitle() {
        if (showHeader && !step.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepTitle.visibility = View.GONE
        }
    }

    private fun addDescription() {
        if (showHeader && !step.description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text = HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepDescription.visibility = View.GONE
        }
    }

    /***************************************
     * Overridden functions
     ***************************************/

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        // A step or response of another type makes these casts throw, and a null response also
        // fails the cast.
        this.step = step as NumericStep
        this.stepResponse = stepResponse as NumberStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader

        // This order is required: the views must exist before data is filled, and the watcher
        // comes last.
        initViews()
        fillViewsWithExistingData()
        setOnTextChangeListenerLogic()
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        // Edits made before a callback is set still update the response but are not reported.
        this.stepCallback = stepCallback
    }

    /**
     * stepId is not used; the single field always gets the localized invalid-answer message and
     * red text.
     */
    override fun markErrorFields(stepId: String) {
        textEntry.isErrorEnabled = true
        textEntry.error = localizationUtils.getLocalizedString(context, R.string.md_numericstep_invalid_answer)
        textEntry.editText?.setTextColor(ContextCompat.getColor(context, R.color.scarlet))
    }

    override fun resetErrorFieldsColors() {
        textEntry.isErrorEnabled = false
        textEntry.editText?.setTextColor(ContextCompat.getColor(context, R.color.black_87))
    }
}
