/*
 * Renders a date or date-and-time step and keeps its string response up to date. `initialize`
 * casts the step and response and builds a `DateDelegate` from the step's bounds, default date and
 * any earlier answer. It then wires the views, hint, prefill and click listener, in that order.
 * Tapping the field opens a `MaterialDatePicker` limited by the delegate's millisecond bounds. A
 * confirmed date either finishes, goes on to a `TimePickerDialog`, or shows a range error, and
 * each such pick writes the delegate's result into the shared `StringStepResponse` and reports it
 * through the optional `StepCallback`.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.Context
import android.text.format.DateFormat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.fragment.app.FragmentActivity
import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.textview.MaterialTextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.managers.taskrunner.delegate.DateDelegate
import com.lorvirix.axon.managers.taskrunner.delegate.DateDelegateImpl
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * This view inflates and manages the layout for a [DateStep].
 *
 * Implements [FormSubStep] so it can also be shown as part of a form step.
 */
class DateTimeStepLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent {

    /**
     * Runs before the property initializers below; inflating with attachToRoot true makes the
     * layout's children part of this view, so `findViews` can find them.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_datetime, this, true)
    }

    /**
     * Resolved lazily through Koin on first access, which happens in `initializeDateDelegate`.
     */
    private val localizationUtils: LocalizationUtils by inject()
    /**
     * Stays null until `setStepCallback` is called, and notifications made before then are
     * skipped; this includes the prefill notification if the callback is set after `initialize`.
     */
    private var stepCallback: StepCallback? = null
    private lateinit var taskTheme: TaskTheme

    private var showHeader: Boolean = true

    /**
     * Assigned only in `initialize`, so touching these earlier throws
     * `UninitializedPropertyAccessException`.
     */
    private lateinit var step: DateStep
    private lateinit var dateDelegate: DateDelegate
    private lateinit var stepResponse: StringStepResponse

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var errorTextView: TextView
    private lateinit var textEntry: MaterialTextView

    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean
    ) {
        // A step of another type, or a null or non-string response, makes these casts throw.
        this.step = step as DateStep
        this.stepResponse = stepResponse as StringStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader

        // The delegate reads `stepResponse.response`, so it is built after the assignments above
        // and before the hint and prefill steps that query it; `findViews` must come before any
        // step that touches a view.
        initializeDateDelegate()
        findViews()
        initViews()
        setInputFieldHint()
        fillViewsWithExistingData()
        setClickListeners()
    }

    private fun initializeDateDelegate() {
        val dateOnly = step.isDateOnly
        val minStringDate = step.minimumDate
        val maxStringDate = step.maximumDate
        val defaultDateTime = step.defaultDate

        // Without a preferred locale no dates can be formatted, so initialization fails here
        // instead of later.
        val preferredLocale = localizationUtils.getPreferredLocale(context)
            ?: throw NullPointerException("No preferred locale found, cannot format dates; bailing out.")
        val locale = localizationUtils.getLocaleFromString(preferredLocale)

        // The previous answer is passed as `stepResult` so the delegate can restore that selection
        // for display and as the picker's start point.
        dateDelegate = DateDelegateImpl(
            preferredLocale = locale,
            isDateOnly = dateOnly,
            stepMax = maxStringDate,
            stepMin = minStringDate,
            stepResult = stepResponse.response,
            defaultDate = defaultDateTime
        )
    }

    private fun findViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.stepQuestion)
        textEntry = findViewById(R.id.outlinedTextField_date)
        errorTextView = findViewById(R.id.errorTextView)
    }

    private fun initViews() {
        addTitle()
        addDescription()
        // Unlike the title and description, the question ignores `showHeader` and is hidden only
        // when blank.
        if (step.question.isNullOrBlank()) {
            stepQuestion.visibility = View.GONE
        } else {
            stepQuestion.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

        // The error line starts hidden and is shown only after an out-of-range pick.
        errorTextView.visibility = View.GONE
    }

    private fun addTitle() {
        // Visibility is set in both branches, so the header state always matches the latest
        // `initialize` call.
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

    private fun setInputFieldHint() {
        // Hidden steps keep the layout's default hint.
        if (step.isHidden) return
        val hint = dateDelegate.inputHint

        // Falls back to a generic localized hint when the delegate supplies none.
        if (hint.isNullOrBlank()) {
            textEntry.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_layout_text)
        } else {
            textEntry.hint = hint
        }
    }

    private fun fillViewsWithExistingData() {
        // Runs only for an earlier answer that the delegate recognises; it shows that answer and
        // rewrites the response in the delegate's result form.
        if (stepResponse.response != null) {
            if (dateDelegate.hasResultOrSelection()) {
                // Prefills the date selector with a previously selected date
                textEntry.text = dateDelegate.selectionForDisplay

                // Populates the response
                stepResponse.response = dateDelegate.selectionForResultUnsafe
                stepCallback?.notifyResponseChange(stepResponse)
            }
        }
    }

    private fun setClickListeners() {
        textEntry.setOnClickListener {
            showDatePicker()
        }
    }

    private fun showDatePicker() {
        val materialDatePicker = MaterialDatePicker.Builder.datePicker()
        val constraintBuilder = CalendarConstraints.Builder()

        // A start bound is set only when the step has a minimum; otherwise the calendar has no
        // lower limit.
        if (step.minimumDate != null) {
            constraintBuilder.setStart(dateDelegate.minStepDateInMillis)
        }

        // Without a step maximum, the rendered question text is compared case-insensitively with
        // "Date of Birth"; a question reading "date of birth" caps the calendar at the current
        // time.
        if (step.maximumDate != null) {
            constraintBuilder.setEnd(dateDelegate.maxStepDateInMillis)
        } else if ("Date of Birth".equals(stepQuestion.text.toString(), ignoreCase = true)) {
            // a birth date cannot lie in the future
            constraintBuilder.setEnd(System.currentTimeMillis())
        }

        // The same millisecond value both positions the calendar and preselects the day.
        val openAtMillis = dateDelegate.selectedDateTimeMillisSafe
        constraintBuilder.setOpenAt(openAtMillis)

        materialDatePicker.setCalendarConstraints(constraintBuilder.build())
        materialDatePicker.setSelection(openAtMillis)
        materialDatePicker.setTitleText(localizationUtils.getLocalizedString(context, R.string.md_datetime_step_select_date))

        val picker: MaterialDatePicker<Long> = materialDatePicker.build()
        // The listener receives the chosen day in milliseconds.
        picker.addOnPositiveButtonClickListener {
            dateDelegate.storeSelectedDate(it)

            // An out-of-range date shows the error without going on to the time picker; in-range
            // dates end here for date-only steps or continue to the time picker.
            if (dateDelegate.isSelectedDateBetweenMinAndMax()) {
                if (step.isDateOnly) {
                    onValidSelection()
                } else {
                    showTimePicker()
                }
            } else {
                onInvalidSelectedDate()
            }
        }
        // The picker is a fragment and needs a fragment manager, so it is shown only when the
        // context is a `FragmentActivity`; in any other context the tap does nothing.
        if (context is FragmentActivity) {
            picker.show((context as FragmentActivity).supportFragmentManager, picker.toString())
        }
    }

    private fun showTimePicker() {
        // Clears an error left by an earlier pick before the time is chosen.
        hideError()

        val timePickerDialog = TimePickerDialog(
            context,
            R.style.Axon_Step_DatePicker,
            { _, hourOfDay, minuteOfHour ->
                dateDelegate.storeSelectedTime(hourOfDay, minuteOfHour)

                // Checks the combined date and time against the bounds, so an allowed day with a
                // disallowed hour is still rejected.
                if (dateDelegate.isSelectedDateTimeBetweenMinAndMax()) {
                    hideError()
                    onValidSelection()
                } else {
                    // Missing bounds become empty strings in the message.
                    val (minLocalDateTimeForPresentation, maxLocalDateTimeForPresentation) =
                        dateDelegate.minMaxLocalDateTimeForPresentation
                    onInvalidDateTimeWith(minLocalDateTimeForPresentation.orEmpty(), maxLocalDateTimeForPresentation.orEmpty())
                }
            },
            dateDelegate.selectedHour,
            dateDelegate.selectedMinute,
            DateFormat.is24HourFormat(context)
        )

        // prefill the picker
        if (dateDelegate.hasSelectedTime()) {
            // Sets the stored hour and minute again once a time has been chosen.
            timePickerDialog.updateTime(dateDelegate.selectedHour, dateDelegate.selectedMinute)
        }
        timePickerDialog.setTitle(localizationUtils.getLocalizedString(context, R.string.md_datetime_step_select_time))
        // The dialog is its own click listener: positive runs the time-set callback above,
        // negative just dismisses.
        timePickerDialog.setButton(AlertDialog.BUTTON_POSITIVE, localizationUtils.getLocalizedString(context, R.string.md_done), timePickerDialog)
        timePickerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, localizationUtils.getLocalizedString(context, R.string.md_cancel), timePickerDialog)

        timePickerDialog.show()
    }

    private fun onValidSelection() {
        hideError()
        textEntry.text = dateDelegate.selectionForDisplay
        notifyNewValue()
    }

    /**
     * The out-of-range date is still displayed and written to the response; only the error line
     * marks it invalid, using date-only bounds.
     */
    private fun onInvalidSelectedDate() {
        textEntry.text = dateDelegate.selectionForDisplay
        notifyNewValue()
        errorTextView.text = localizationUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid, dateDelegate.minStepDateForPresentation.orEmpty(), dateDelegate.maxStepDateForPresentation.orEmpty())
        showError()
    }

    /**
     * Same as the date case, but the message uses the date-time bounds computed after the time was
     * chosen.
     */
    private fun onInvalidDateTimeWith(minLocalDateTimeForPresentation: String, maxLocalDateTimeForPresentation: String) {
        textEntry.text = dateDelegate.selectionForDisplay
        notifyNewValue()
        errorTextView.text = localizationUtils.getLocalizedString(context, R.string.md_datetime_step_time_invalid, minLocalDateTimeForPresentation, maxLocalDateTimeForPresentation)
        showError()
    }

    private fun showError() {
        errorTextView.visibility = View.VISIBLE
    }

    private fun hideError() {
        errorTextView.visibility = View.GONE
    }

    /**
     * Shared by the valid and invalid paths, so the caller sees every confirmed pick, including
     * out-of-range ones.
     */
    private fun notifyNewValue() {
        stepResponse.response = dateDelegate.selectionForResultUnsafe
        stepCallback?.notifyResponseChange(stepResponse)
    }

    /**
     * `stepId` is not used; the only error mark is the question's colour from the theme.
     */
    override fun markErrorFields(stepId: String) {
        stepQuestion.setTextColor(taskTheme.actionFailedColor)
    }

    /**
     * Undoes `markErrorFields` by restoring the theme's normal text colour.
     */
    override fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(taskTheme.principalTextColor)
    }

    /**
     * Later response changes go to this callback.
     */
    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
