/*
 * Shows one email-entry step: a title, description and question rendered from the step's HTML,
 * plus an input box whose text is written into a shared string response. initialize must run
 * first, because it casts and stores the step and response, then builds the views; the lateinit
 * fields are unset until then. Each edit updates the response, recolors the box and tells the
 * callback, if one is set. A parent form drives the error display through markErrorFields and
 * resetErrorFieldsColors.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.text.Editable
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
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.EmailStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

class EmailStepLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent {
    private lateinit var step: EmailStep
    private lateinit var stepResponse: StringStepResponse
    private lateinit var taskTheme: TaskTheme

    /**
     * Starts true, but initialize overwrites it before addTitle and addDescription read it.
     */
    private var showHeader = true
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var textEntry: TextInputLayout

    /**
     * Edits made before setStepCallback still update stepResponse but are reported to no one.
     */
    private var stepCallback: StepCallback? = null
    private val localizationUtils: LocalizationUtils by inject()

    init {
        // Attaching to this view makes the inflated children reachable through findViewById in
        // initViews.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_email, this, true)
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.question)
        textEntry = findViewById(R.id.step_edittext)

        addTitle()
        addDescription()

        // A null or blank question hides the view, so it takes no space.
        if (!step.question.isNullOrBlank()) {
            stepQuestion.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepQuestion.visibility = View.GONE
        }

        // Only null falls back to the localized hint; an empty placeholder is still used as the
        // hint.
        if (step.placeholder != null) {
            textEntry.editText?.hint = step.placeholder
        } else {
            textEntry.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_layout_text)
        }
    }

    private fun addTitle() {
        // The title shows only when headers are enabled and the text is non-blank; otherwise it is
        // GONE.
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

    private fun initViewsListeners() {
        // Registered after the saved text is restored, so that restore causes no write-back and no
        // callback notification.
        textEntry.editText?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Whitespace-only input such as "   " stores null, so the response holds either
                // non-blank text kept as typed, spaces included, or null.
                if (!s.isBlank()) {
                    stepResponse.response = s.toString()
                    textEntry.setBoxStrokeColor(ContextCompat.getColor(context, R.color.dark_blue_gray))
                } else {
                    stepResponse.response = null
                    textEntry.setBoxStrokeColor(ContextCompat.getColor(context, R.color.very_light_pink_four))
                }
                // Runs on every edit, including the change back to null.
                stepCallback?.notifyResponseChange(stepResponse)
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

            }


        })
    }

    /**
     * Fill views with existing data if there is any
     */
    private fun fillViewsWithExistingData() {
        // A null saved response leaves the box empty with its default hint and stroke color.
        stepResponse.response?.let {
            textEntry.editText?.setText(stepResponse.response)
            textEntry.setBoxStrokeColor(ContextCompat.getColor(context, R.color.dark_blue_gray))
        }
    }

    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean
    ) {
        // Either cast throws if the step is not an EmailStep or the response is not a
        // StringStepResponse, and a null response fails too.
        this.step = step as EmailStep
        this.stepResponse = stepResponse as StringStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader
        // Views must be bound before existing data can be written into them.
        initViews()
        fillViewsWithExistingData()
        initViewsListeners()
    }

    /**
     * This could be one of the fields of the form
     */
    override fun markErrorFields(stepId: String) {
        // stepId is not used; the localized email error and red text are applied regardless.
        textEntry.isErrorEnabled = true
        textEntry.error = localizationUtils.getLocalizedString(context, R.string.md_emailstep_enter_valid_email)
        textEntry.editText!!.setTextColor(ContextCompat.getColor(context, R.color.scarlet))
    }

    /**
     * This could be one of the fields of the form
     */
    override fun resetErrorFieldsColors() {
        // Only the error and text color are reset; the box stroke keeps whatever color the watcher
        // last set.
        textEntry.isErrorEnabled = false
        textEntry.editText!!.setTextColor(ContextCompat.getColor(context, R.color.black_87))
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
