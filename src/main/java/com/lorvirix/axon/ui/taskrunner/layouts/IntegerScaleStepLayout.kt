/*
 * Shows an integer scale step as a SeekBar whose positions map onto the step's minimum-to-maximum
 * range, with an optional title, description, question and end labels. initialize inflates a
 * vertical or horizontal layout. initViews then binds the views and builds the value list and the
 * bar maximum, fillViewsWithExistingData places the thumb from a saved response or a default, and
 * only after that are the listeners attached. Each chosen value is written into the shared
 * IntStepResponse and reported through the optional StepCallback.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.IntStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.IntegerScaleStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.localize

import kotlin.jvm.JvmOverloads

class IntegerScaleStepLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                       defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep {

  private lateinit var stepTitle: TextView
  private lateinit var stepDescription: TextView
  private lateinit var stepQuestion: TextView
  private lateinit var integerScaleSeekBar: SeekBar
  private lateinit var integerScaleMaximum: TextView
  private lateinit var integerScaleMinimum: TextView
  private lateinit var integerScaleMaximumDesc: TextView
  private lateinit var integerScaleMinimumDesc: TextView
  private lateinit var selectedChoiceText: TextView
  private lateinit var stepResponse: IntStepResponse
  private lateinit var step: IntegerScaleStep
  private lateinit var taskTheme: TaskTheme
  private var stepCallback: StepCallback? = null
  /**
   * Highest SeekBar progress, one less than the number of values, so it is -1 when the value list
   * is empty.
   */
  private var totalChoicesForSeekbar = 0
  private var showHeader = true

  /**
   * Scale values in descending order; progress p corresponds to index totalChoicesForSeekbar - p.
   */
  private val seekBarRangeValues: ArrayList<Int> = ArrayList()

  /**
   * Hidden when showHeader is false or the text is null or blank; otherwise the text is rendered
   * as compact HTML.
   */
  private fun addDescription() {
    val descriptionText = step.description
    if (showHeader && descriptionText != null && !descriptionText.isBlank()) {
      stepDescription.visibility = View.VISIBLE
      stepDescription.text = HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
    } else {
      stepDescription.visibility = View.GONE
    }
  }

  /**
   * Same rules as addDescription, applied to the step text.
   */
  private fun addTitle() {
    val titleText = step.text
    if (showHeader && titleText != null && !titleText.isBlank()) {
      stepTitle.visibility = View.VISIBLE
      stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
    } else {
      stepTitle.visibility = View.GONE
    }
  }

  /**
   * Example: minimum -2 and maximum 2 give [2, 1, 0, -1, -2] and totalChoicesForSeekbar 4, so
   * progress 0 reads index 4 (-2) and progress 4 reads index 0 (2); progress 0 is always the
   * minimum.
   */
  private fun fillSeekBarRangeValuesList() {

    //iterates from minimum to maximum values and adds them to seekBarRangeValues
    if ((step.maximumValue != null && step.minimumValue != null)) {
      // Both bounds are truncated with toInt; if the minimum exceeds the maximum, the range is
      // empty and nothing is added.
      for (i in step.minimumValue!!.toInt()..step.maximumValue!!.toInt()) {
        seekBarRangeValues.add(i)
      }
    }

    // reverses order of values: 5,4,3,2,1 instead of 1,2,3,4,5
    seekBarRangeValues.reverse()

    // totalChoicesForSeekbar shows the maximum of the seekbar, seekbar is absolute it always starts from 0 ( and there is not an option as value),
    // since we need to be able to show negative values we set seekBarRangeValues parsing and do a correspondence of values.
    totalChoicesForSeekbar = seekBarRangeValues.size - 1
  }

  /**
   * Runs before the listener is attached, so setting progress here does not call setStepResponse,
   * and the default branch saves explicitly. A saved response uses the inverse of the listener's
   * mapping: value 1 in [2, 1, 0, -1, -2] has index 1, giving progress 4 - 1 = 3. A saved value
   * outside the range shows its text but leaves progress at 0.
   */
  private fun fillViewsWithExistingData() {
    if (stepResponse.response != null) {
      updateText(stepResponse.response?.localize())
      seekBarRangeValues.forEach {
        if (it == stepResponse.response) {
          integerScaleSeekBar.progress = totalChoicesForSeekbar - seekBarRangeValues.indexOf(it)
        }
      }
    } else {

      if (step.defaultValue != null) {
        seekBarRangeValues.forEach {
          if (it == step.defaultValue!!.toInt()) {
            integerScaleSeekBar.progress = totalChoicesForSeekbar - seekBarRangeValues.indexOf(it)
            updateText(it.localize())
            //saves default value as an answer.
            setStepResponse(it)
          }
        }

      } else {
        // With no response and no default, the thumb is made invisible so that no value looks
        // selected; mutate keeps this alpha change off drawable state shared with other SeekBars.
        integerScaleSeekBar.thumb.mutate().alpha = 0

      }
    }
  }

  /**
   * Needs the layout inflated and step set. The bar's max is set here, before
   * fillViewsWithExistingData assigns progress, so that progress is not clamped to the earlier
   * max.
   */
  private fun initViews() {
    stepTitle = findViewById(R.id.stepTitle)
    stepDescription = findViewById(R.id.stepDescription)
    stepQuestion = findViewById(R.id.stepQuestion)
    selectedChoiceText = findViewById(R.id.selected_choice_text)
    integerScaleSeekBar = findViewById(R.id.integer_scale_seekbar)
    integerScaleMaximum = findViewById(R.id.integer_scale_maximum)
    integerScaleMinimum = findViewById(R.id.integer_scale_minimum)
    integerScaleMaximumDesc = findViewById(R.id.integer_scale_maximum_desc)
    integerScaleMinimumDesc = findViewById(R.id.integer_scale_minimum_desc)
    // Add title and description
    addTitle()
    addDescription()
    if (!step.question.isNullOrBlank()) {
      stepQuestion.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
    } else {
      stepQuestion.visibility = View.GONE
    }
    integerScaleMinimum.text = step.minimumValue?.localize()
    integerScaleMaximum.text = step.maximumValue?.localize()
    integerScaleMinimumDesc.text = step.minimumDescription
    integerScaleMaximumDesc.text = step.maximumDescription

    fillSeekBarRangeValuesList()
    integerScaleSeekBar.max = totalChoicesForSeekbar

  }

  private fun initViewsListeners() {
    integerScaleSeekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
      override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Find and update value to show
        val integerScaleSelectedValue = seekBarRangeValues[totalChoicesForSeekbar - progress]
        updateText(integerScaleSelectedValue.localize())
        // Update response
        setStepResponse(integerScaleSelectedValue)
      }

      // Reveals the thumb that fillViewsWithExistingData hid, on the first touch.
      override fun onStartTrackingTouch(seekBar: SeekBar?) {

        if (integerScaleSeekBar.thumb.alpha == 0) {
          integerScaleSeekBar.thumb.mutate().alpha = 255

        }
      }

      // onProgressChanged fires only when progress changes, so touching the bar at its starting
      // position 0 would record nothing. In that case the value at progress 0, the minimum, is
      // saved. The size check avoids indexing an empty list.
      override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (stepResponse.response == null && seekBarRangeValues.size > 0) {
          onProgressChanged(seekBar, 0, true)
        }
      }
    })
  }

  /**
   * Mutates the response object given to initialize and notifies on every change, including the
   * default saved during initialization, which only a callback already set at that time receives.
   */
  private fun setStepResponse(intValue: Int) {
    stepResponse.response = intValue
    stepCallback?.notifyResponseChange(stepResponse)
  }

  private fun updateText(text: String?) {
    selectedChoiceText.setTextColor(context.getColor(R.color.midnight_blue))
    selectedChoiceText.text = text

  }

  /**
   * Throws ClassCastException unless step is an IntegerScaleStep and stepResponse is an
   * IntStepResponse; a null response also fails the cast. Inflation must come before the
   * findViewById calls in initViews.
   */
  override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
    this.step = step as IntegerScaleStep
    this.stepResponse = stepResponse as IntStepResponse
    this.taskTheme = taskTheme
    this.showHeader = showHeader

    if (step.presentationStyleVertical) {
      LayoutInflater.from(context).inflate(R.layout.md_step_layout_integer_scale_vertical, this, true)
    } else {
      LayoutInflater.from(context).inflate(R.layout.md_step_layout_integer_scale_horizontal, this, true)
    }
    initViews()
    fillViewsWithExistingData()
    initViewsListeners()
  }

  /**
   * Highlights only the question text; stepId is not used.
   */
  override fun markErrorFields(stepId: String) {
    stepQuestion.setTextColor(context.getColor(R.color.emphasis))
  }

  override fun resetErrorFieldsColors() {
    stepQuestion.setTextColor(context.getColor(R.color.md_step_text_entry_color))
  }

  override fun setStepCallback(stepCallback: StepCallback) {
    this.stepCallback = stepCallback
  }
}
