/*
 * Shows a step where the user picks a time interval on an hour wheel and a minute wheel, and keeps
 * the choice as a whole number of seconds in an IntStepResponse. `initialize` runs everything in
 * order: it builds the minute list from the step size, binds and labels the views, recolours the
 * pickers, loads the pickers from the stored response or the step's default, and then attaches
 * listeners. Both wheels show the string arrays `hourValues` and `minuteValues`, and a picker
 * position is turned back into a number by indexing those arrays. Each wheel change recomputes the
 * seconds, stores them in the response and reports it to the callback.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.content.res.Resources
import android.graphics.Paint
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.IntStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.TimeIntervalStep
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

import java.util.ArrayList

class TimeIntervalStepLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent
{

    private val localizationUtils:LocalizationUtils by inject()
    private val dateTimeFactory:DateTimeFormatFactory by inject()

    // Set by `initialize`; every other method reads these lateinit fields, so none of them may run
    // before it.
    private lateinit var step: TimeIntervalStep
    private lateinit var stepResponse: IntStepResponse
    private var stepCallback: StepCallback? = null
    var showHeader : Boolean = true
    lateinit var taskTheme: TaskTheme

    lateinit var stepTitle: TextView
    lateinit var stepDescription: TextView
    lateinit var stepQuestion:TextView
    lateinit var hourPicker: NumberPicker
    lateinit var minutePicker: NumberPicker
    lateinit var hourLabel: TextView
    lateinit var minuteLabel: TextView


    // Log tag used by `setNumberPickerTextColor` when reflection fails.
    val TAG = "RSTimeIntervalBody"
    // Position i holds the text of hour i, so a picker position equals the hour it shows.
    val hourValues = arrayOf(
        "0",
        "1",
        "2",
        "3",
        "4",
        "5",
        "6",
        "7",
        "8",
        "9",
        "10",
        "11",
        "12",
        "13",
        "14",
        "15",
        "16",
        "17",
        "18",
        "19",
        "20",
        "21",
        "22",
        "23"
    )
    // Filled only by `setMinutesValues`, which appends to it; position i holds i times the step
    // size.
    val minuteValues = ArrayList<String>()

    init {
        // Inflating with `this` as parent attaches the children here, which `initViews` relies on
        // when it calls `findViewById`.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_time_interval, this, true)
    }

    private fun addDescription() {
        // The header parts are hidden whenever `showHeader` is false, whatever the step text
        // holds.
        val stepDescriptionDisplayed =
            showHeader && !(step.description == null || step.description.isNullOrBlank())

        if (stepDescriptionDisplayed) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text =
                HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepDescription.visibility = View.GONE
        }
    }


    private fun addTitle() {
        val stepTitleDisplayed =
            showHeader && !(step.text == null || step.text.isNullOrBlank())
        if (stepTitleDisplayed) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT);
        } else {
            stepTitle.visibility = View.GONE
        }

    }

    private fun applyTheme() {
        setNumberPickerTextColor(hourPicker, context.getColor(R.color.violet_blue))
        setNumberPickerTextColor(minutePicker, context.getColor(R.color.violet_blue))
        setDividerColor(hourPicker, context.getColor(R.color.dusk))
        setDividerColor(minutePicker, context.getColor(R.color.dusk))
    }

    private fun fillViewsWithExistingData() {
        if (stepResponse.response != null) {
            // Index 0 of the result is used as the hour and index 1 as the minute.
            val data =
                dateTimeFactory.hoursAndMinutesFromSeconds(stepResponse.response!!.toInt())
                val hour = data[0]
                val minute = data[1]
                // Positions are found by matching text, because the minute list depends on the
                // step size and its positions are not minute numbers.
                hourPicker.value = hourValues.indexOf(hour.toString())
                minutePicker.value = minuteValues.indexOf(minute.toString())

        } else {
            hourPicker.value = getDefaultHourPosition()
            minutePicker.value = getDefaultMinutePosition()
        }
        //we need to be sure response is not null
        setResponseValue()
    }

    private fun getDefaultHourPosition(): Int {
        step.defaultInterval?.let {
            // `defaultInterval` is in seconds and integer division drops the remainder, so 5400
            // selects hour position 1 and anything under 3600 selects 0.
            return if (it.toInt() < 3600) {
                0
            } else {
                it.toInt() / 3600
            }
        }
        return 0
    }

    private fun getDefaultMinutePosition(): Int {
        // A null `defaultInterval` is not equal to any entry either, so it also falls through to
        // position 0.
        if (step.defaultInterval == 0) {
            return 0
        } else {
            minuteValues.forEach {
                // defaultInterval is in seconds and its minutes past the hour are compared, so 900
                // and 4500 select the "15" entry. If no entry matches, the first position is used.
                if (it.toInt() == step.defaultInterval?.toInt()?.div(60)?.rem(60)) {
                    return minuteValues.indexOf(it)
                }
            }
        }
        return 0
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.question)
        hourPicker = findViewById(R.id.md_hour_picker)
        minutePicker = findViewById(R.id.md_minute_picker)
        hourLabel = findViewById(R.id.md_time_interval_hour_label)
        minuteLabel = findViewById(R.id.md_time_interval_minute_label)
        addTitle()
        addDescription()

        // Unlike the title and description, the question's visibility does not depend on
        // `showHeader`.
        if (!(step.question == null || step.question.isBlank())) {
            stepQuestion.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepQuestion.visibility = View.GONE
        }
        hourLabel.text = localizationUtils.getLocalizedString(context, R.string.md_time_interval_step_hour)
        minuteLabel.text = localizationUtils.getLocalizedString(context, R.string.md_time_interval_step_minute)

        // The hour wheel always spans the 24 entries of `hourValues`.
        hourPicker.displayedValues = hourValues
        hourPicker.minValue = 0
        hourPicker.maxValue = hourValues.size - 1

        minutePicker.wrapSelectorWheel = true
        minutePicker.minValue = 0
        // The range is taken from `minuteValues`, so `setMinutesValues` has to run before this
        // method.
        minutePicker.maxValue = minuteValues.size - 1
        minutePicker.displayedValues = minuteValues.toTypedArray()
    }

    private fun initViewsListeners() {

        // Each wheel change recomputes the whole interval from both wheels, not just the one that
        // moved.
        hourPicker.setOnValueChangedListener { picker, oldVal, newVal ->
            setResponseValue()
        }
        minutePicker.setOnValueChangedListener { picker, oldVal, newVal ->
            setResponseValue()
        }
    }

    // Replaces NumberPicker's private selection divider drawable via reflection
    private fun setDividerColor(picker: NumberPicker, color: Int) {
        NumberPicker::class.java.declaredFields.forEach { pf ->
            if (pf.name == "mSelectionDivider") {
                pf.isAccessible = true
                try {
                    pf.set(picker, ColorDrawable(color))
                } catch (e: IllegalArgumentException) {
                    e.printStackTrace()
                } catch (e: Resources.NotFoundException) {
                    e.printStackTrace()
                } catch (e: IllegalAccessException) {
                    e.printStackTrace()
                }
                // This only moves on to the next field; if no field has this name, the divider
                // keeps its default look.
                return@forEach
            }
        }
    }

    private fun setMinutesValues() {
        (step.stepSize ?: 1).let {
            // The minute wheel gets 60 / stepSize entries, so stepSize 15 gives "0", "15", "30",
            // "45". Without a stepSize every minute is listed.
            val minutesCount = 60 / it.toInt()
            var actualMinutesValue = 0
            for (i in 0 until minutesCount) {
                minuteValues.add(actualMinutesValue.toString())
                actualMinutesValue += it.toInt()
            }
        }
    }

    // Recolors both the wheel paint (private field) and the editable text of the picker
    private fun setNumberPickerTextColor(numberPicker: NumberPicker, color: Int) {
        // Recolouring happens only for EditText children, and each one sets the shared wheel paint
        // again along with its own text colour.
        val count = numberPicker.childCount
        for (i in 0 until count) {
            val child = numberPicker.getChildAt(i)
            if (child is EditText) {
                try {
                    val selectorWheelPaintField =
                        numberPicker.javaClass.getDeclaredField("mSelectorWheelPaint")
                    selectorWheelPaintField.isAccessible = true
                    (selectorWheelPaintField.get(numberPicker) as Paint).color = color
                    child.setTextColor(color)
                    // Invalidating redraws the wheel with the new paint colour.
                    numberPicker.invalidate()
                } catch (e: NoSuchFieldException) {
                    Log.e(TAG, "Could not set color: " + e.message)
                } catch (e: IllegalAccessException) {
                    Log.e(TAG, "Could not set color: " + e.message)
                } catch (e: IllegalArgumentException) {
                    Log.e(TAG, "Could not set color: " + e.message)
                }
            }
        }
    }

    // Picker positions are mapped back through the displayed strings, so with step size 15
    // positions 1 and 1 give hour 1 and minute 15 to the converter.
    private fun setResponseValue() {
        val valueInSeconds = dateTimeFactory.hoursAndMinutesToSeconds(
            hourValues[hourPicker.value].toInt(),
            minuteValues[minutePicker.value].toInt()
        )
        stepResponse.response = valueInSeconds.toInt()
        // If no callback is set yet, the response is still updated but nobody is notified.
        stepCallback?.notifyResponseChange(stepResponse)
    }

    // Callers must pass a TimeIntervalStep and a non-null IntStepResponse; anything else fails the
    // casts below.
    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean
    ) {
        this.step = step as TimeIntervalStep
        this.stepResponse = stepResponse as IntStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader

        // The order matters: the minute list sizes the minute wheel, the views must be bound
        // before they are themed and filled, and listeners come last.
        setMinutesValues()
        initViews()
        applyTheme()
        fillViewsWithExistingData()
        initViewsListeners()
    }

    // A callback set after `initialize` does not receive the response written during setup, only
    // later wheel changes.
    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }

    // This step has no error marking, so both error hooks do nothing.
    override fun markErrorFields(stepId: String) {
    }

    override fun resetErrorFieldsColors() {
    }


}
