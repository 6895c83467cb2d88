/*
 * Shows a form step where the user picks a time of day and stores the choice as a string response.
 * `initialize` casts the step and response, binds the views, restores a saved time or applies
 * defaults, and then makes the whole layout open a time picker on click. Each pick updates the
 * `hour` and `minute` fields, refreshes the displayed time, writes the formatted string into the
 * response and notifies the callback. The error methods only recolor the question text.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.google.android.material.textview.MaterialTextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.TimeOfDayStep
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.DateTimeFormatFactory

import java.time.format.FormatStyle

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * The step, response, theme and views are lateinit and set only by `initialize`, so calling
 * `markErrorFields` or `resetErrorFieldsColors` before it throws.
 */
class TimeOfDayStepLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent {

    private lateinit var step: TimeOfDayStep

    private lateinit var stepResponse: StringStepResponse
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: MaterialTextView
    private lateinit var inputTextView: MaterialTextView
    private var showHeader = true
    private var stepCallback: StepCallback? = null
    private var dialog: TimePickerDialog? = null
    private lateinit var taskTheme: TaskTheme

    /**
     * These fields seed the picker's starting time. They start at 0, so with no saved response and
     * no step default the picker opens at 00:00.
     */
    private var hour: Int = 0
    private var minute: Int = 0

    private val dateTimeFormatFactory: DateTimeFormatFactory by inject()

    init {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_time_of_day, this, true)
    }

    private fun addTitle() {
        // Header parts appear only when `showHeader` is true and the text is non-blank. Otherwise
        // they are set to GONE, so they take no layout space.
        if (showHeader && !step.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else
            stepTitle.visibility = View.GONE
    }

    private fun addDescription() {
        if (showHeader && !step.description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text = HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else
            stepDescription.visibility = View.GONE
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.timeOfDayStepQuestionTextView)
        inputTextView = findViewById(R.id.outlinedTextField)

        addTitle()
        addDescription()

        if (step.question.isNullOrBlank()) {
            stepQuestion.visibility = View.GONE
        } else {
            stepQuestion.setText(HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_LEGACY))
        }
    }

    private fun initViewsListeners() {
        setOnClickListener {
            showTimePicker(context)
        }
    }

    private fun showTimePicker(context: Context) {
        // Cancelling any open picker first keeps repeated taps from stacking dialogs.
        dialog?.cancel()
        dialog = TimePickerDialog(
            context, R.style.Axon_Step_DatePicker,
            TimePickerDialog.OnTimeSetListener { _, hour, minute ->
                this.hour = hour
                this.minute = minute
                updateUiWith(hour, minute)
                dialog = null
                // The stored response uses the same formatter that `updateUiWith` uses to build
                // the displayed text.
                updateStepResponseAndNotify(dateTimeFormatFactory.formatTimeForResponse(this.hour, minute))
            },
            hour, minute, DateFormat.is24HourFormat(context)
        ).also {
            it?.show()
        }
    }

    private fun updateUiWith(hour: Int, minute: Int) {
        // The display is built from the response-format string, not directly from the hour and
        // minute. If the formatter gives null, the text is left unchanged.
        dateTimeFormatFactory.formatTimeForResponse(hour, minute)?.let {
            inputTextView.text = dateTimeFormatFactory.formatTimeResponseForPresentation(FormatStyle.SHORT, it)
        }
    }

    private fun fillViewsWithExistingData() {
        // With a saved response, the string is parsed into hour and minute, shown, and written
        // back after re-formatting.
        stepResponse.response?.let {
            val (hour, minute) = dateTimeFormatFactory.getHourAndMinuteFromResponse(it)
            this.hour = hour
            this.minute = minute
            updateUiWith(hour, minute)
            updateStepResponseAndNotify(dateTimeFormatFactory.formatTimeForResponse(hour, minute))
        } ?: run {
            // Without one, the step defaults apply; a missing default keeps the current field,
            // which is 0 on first use. The display stays empty and the response is set to null.
            this.hour = step.defaultHour?.toInt() ?: hour
            this.minute = step.defaultMinute?.toInt() ?: minute
            updateStepResponseAndNotify(null)
        }
    }

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        this.step = step as TimeOfDayStep
        this.stepResponse = stepResponse as StringStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader
        initViews()
        // `initViews` must run first because this call writes to `inputTextView`; the click
        // listener is added last.
        fillViewsWithExistingData()
        initViewsListeners()
    }

    /**
     * `stepId` is not used; the whole question is colored.
     */
    override fun markErrorFields(stepId: String) {
        stepQuestion.setTextColor(taskTheme.actionFailedColor)
    }

    override fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(taskTheme.principalTextColor)
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }

    /**
     * The response object is changed in place. Notifications sent before `setStepCallback` is
     * called reach no callback.
     */
    private fun updateStepResponseAndNotify(response: String?) {
        stepResponse.response = response
        stepCallback?.notifyResponseChange(this.stepResponse)
    }
}
