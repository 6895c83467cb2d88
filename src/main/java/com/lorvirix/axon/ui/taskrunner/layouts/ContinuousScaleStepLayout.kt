/*
 * Shows a continuous-scale question as a SeekBar whose whole-number progress maps to a float
 * answer: value = minimum + progress × increment, where increment is 10^-fractionDigit for 1–4
 * digits and 1 otherwise. initialize must run before anything else. It casts the step and
 * response, inflates the vertical or horizontal layout, binds the views and scale bounds, restores
 * a saved answer or an in-range default, and only then attaches the listener. Every value change
 * goes through updateTextAndNotifyResponseChange, which formats it in the preferred locale, writes
 * it into the shared FloatStepResponse and notifies the StepCallback.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import kotlin.math.roundToInt
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.FloatStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ContinuousScaleStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.axon.utils.localize
import org.koin.core.KoinComponent
import org.koin.core.inject
import java.util.Locale

class ContinuousScaleStepLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, KoinComponent {

    private lateinit var step: ContinuousScaleStep
    private lateinit var stepResponse: FloatStepResponse
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var selectedChoice: TextView
    private lateinit var scaleMinimum: TextView
    private lateinit var scaleMaximum: TextView
    private lateinit var scaleMinimumDesc: TextView
    private lateinit var scaleMaximumDesc: TextView
    private lateinit var seekBar: SeekBar
    private lateinit var taskTheme: TaskTheme
    private var showHeader: Boolean = true
    private var stepCallback: StepCallback? = null


    /**
     * Defaults to one fraction digit, so the increment is 0.1 when the step gives none; the
     * minimum and maximum default to 0.
     */
    private var fractionDigitValue: Int = 1
    private var maximumValue: Int = 0
    private var minimumValue: Int = 0
    private var increment: Float = 0.0f
    private val localizationUtils: LocalizationUtils by inject()


    /**
     * Shown only when the header is enabled and the text is non-blank. Otherwise the view is GONE,
     * so it takes no space.
     */
    private fun addDescription() {
        if (showHeader && !step.description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text =
                HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepDescription.visibility = View.GONE
        }
    }

    private fun addTitle() {
        if (showHeader && !step.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepTitle.visibility = View.GONE
        }
    }

    /**
     * Runs after initViews, because it needs minimumValue and increment. It runs before the
     * listener exists, so setting progress here does not fire onProgressChanged; the value is
     * reported directly instead. Example: a saved 4.3 with minimum 0 and increment 0.1 gives 43.
     * roundToInt absorbs float error that toInt would truncate.
     */
    private fun fillViewsWithExistingData() {
        val response = stepResponse.response
        if (response != null && !response.isNaN()) {
            updateTextAndNotifyResponseChange(response)
            if (increment == 0.0f) {
                updateSeekBarProgress((response / increment).toInt())
            } else {
                updateSeekBarProgress(((response - minimumValue) / increment).roundToInt())
            }
        } else {
            // A default is used only when no real answer is stored and it lies within [minimum,
            // maximum]. It is then recorded as the response, exactly as a user choice would be.
            step.defaultValue?.let {
                val floatDefault = it.toFloat()
                if (floatDefault >= minimumValue && floatDefault <= maximumValue) {
                    updateTextAndNotifyResponseChange(floatDefault)
                    updateSeekBarProgress(((floatDefault - minimumValue) / increment).roundToInt())
                } else {
                    // No valid value yet: hide the thumb until the user touches the bar
                    seekBar.thumb.mutate().alpha = 0
                }
            }
        }
    }

    /**
     * Returns null for a null result, which clears the label. The !! requires getPreferredLocale
     * to return a value. The locale decides the decimal separator, and beyond four digits the
     * value is truncated, e.g. 3.7 becomes "3".
     */
    private fun formattedResult(result: Float?): String? {
        return if (result == null) {
            null
        } else {
            val locale: Locale = localizationUtils.getLocaleFromString(
                localizationUtils.getPreferredLocale(context)!!
            )
            when (fractionDigitValue) {
                1 -> String.format(locale, "%.1f", result)
                2 -> String.format(locale, "%.2f", result)
                3 -> String.format(locale, "%.3f", result)
                4 -> String.format(locale, "%.4f", result)
                else -> String.format(locale, "%1\$s", result.toInt())
            }
        }
    }

    /**
     * Turns the digit count into the value of one seek bar step, e.g. 2 gives 0.01.
     */
    private fun getFractionDigitLength(): Float {
        return when (fractionDigitValue) {
            1 -> 0.1f
            2 -> 0.01f
            3 -> 0.001f
            4 -> 0.0001f
            else -> 1.0f
        }
    }

    private fun initOptionsCallbacks() {
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // fromUser is ignored, so later programmatic progress changes are also reported.
            // Example: minimum 1, increment 1, progress 3 gives 4.
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                val value: Float = minimumValue + progress * increment
                updateTextAndNotifyResponseChange(value)
            }

            // Restores the thumb that fillViewsWithExistingData hid when there was no valid
            // starting value.
            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                seekBar?.apply {
                    if (thumb.alpha == 0) {
                        thumb.mutate().alpha = 255
                    }
                }
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // A tap on the thumb at progress 0 fires no onProgressChanged because the progress
                // does not change, so with no answer yet (null or NaN), the minimum is recorded
                // here explicitly.
                if (stepResponse.response?.isNaN() != false) {
                    onProgressChanged(seekBar, 0, true)
                }
            }
        })
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.question)
        selectedChoice = findViewById(R.id.selected_choice_text)
        scaleMinimum = findViewById(R.id.continuous_scale_minimum)
        scaleMaximum = findViewById(R.id.continuous_scale_maximum)
        scaleMinimumDesc = findViewById(R.id.continuous_scale_minimum_desc)
        scaleMaximumDesc = findViewById(R.id.continuous_scale_maximum_desc)
        seekBar = findViewById(R.id.continuous_scale_seekbar)

        addTitle()
        addDescription()
        if (!step.question.isNullOrBlank()) {
            stepQuestion.text =
                HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
            stepQuestion.visibility = View.VISIBLE
        } else {
            stepQuestion.visibility = View.GONE
        }
        scaleMinimumDesc.text = step.minimumDescription
        scaleMaximumDesc.text = step.maximumDescription

        // The step bounds and digit count are truncated to Int before use, so fractional bounds
        // lose their fraction.
        step.fractionDigit?.also {
            fractionDigitValue = it.toInt()
        }
        increment = getFractionDigitLength()

        step.maximumValue?.also {
            maximumValue = it.toInt()
        }

        step.minimumValue?.also {
            minimumValue = it.toInt()
        }

        // Each seek bar step corresponds to one increment
        seekBar.max = ((maximumValue - minimumValue) / increment).toInt()

        scaleMaximum.text = maximumValue.localize()
        scaleMinimum.text = minimumValue.localize()
    }

    private fun updateSeekBarProgress(progressValue: Int) {
        seekBar.progress = progressValue
    }

    /**
     * Always resets the label colour as well. The same FloatStepResponse object is mutated and
     * passed on. Before setStepCallback is called, the change is stored but not reported.
     */
    private fun updateTextAndNotifyResponseChange(response: Float?) {
        selectedChoice.setTextColor(context.getColor(R.color.midnight_blue))
        selectedChoice.text = formattedResult(response)
        stepResponse.response = response
        stepCallback?.notifyResponseChange(stepResponse)
    }

    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean
    ) {
        // The casts throw ClassCastException if the caller passes another step or response type. A
        // null stepResponse is also rejected by the non-null cast.
        this.step = step as ContinuousScaleStep
        this.taskTheme = taskTheme
        this.stepResponse = stepResponse as FloatStepResponse
        this.showHeader = showHeader
        // Inflating with attachToRoot true adds the children to this view; findViewById in
        // initViews depends on this happening first.
        LayoutInflater.from(context)
            .inflate(
                if (this.step.presentationStyleVertical) {
                    R.layout.md_step_layout_continuous_scale_vertical
                } else {
                    R.layout.md_step_layout_continuous_scale_horizontal
                },
                this, true
            )
        initViews()
        fillViewsWithExistingData()
        initOptionsCallbacks()
    }

    /**
     * stepId is not used; only the question text is recoloured.
     */
    override fun markErrorFields(stepId: String) {
        stepQuestion.setTextColor(ContextCompat.getColor(context, R.color.emphasis))
    }

    override fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(ContextCompat.getColor(context, R.color.md_step_text_entry_color))
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
