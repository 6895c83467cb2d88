/*
 * Shows a text-scale step in which the user picks one of the step's text choices with a SeekBar,
 * laid out vertically or horizontally, and stores the chosen value in a StringStepResponse.
 * initialize must run first. It stores the step, response, theme and header flag, inflates the
 * layout for the step's orientation, wires the views and seek bar listener, then restores a saved
 * or default selection. SeekBar progress maps to a choice index, and in the vertical style that
 * mapping is reversed. While the listener is attached, every progress change updates the shown
 * choice and the response and notifies the StepCallback if one is set; the thumb stays invisible
 * until a selection exists.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.isVisible

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.MDChoice
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.TextScaleStep
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.ui.taskrunner.widgets.VerticalSeekBarContainer

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * Its coroutine scope runs on the main dispatcher, tied to this view's own job.
 */
class TextScaleStepLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) :
    ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, CoroutineScope {

    private lateinit var step: TextScaleStep
    private lateinit var stepResponse: StringStepResponse
    private lateinit var seekbarWrapper: VerticalSeekBarContainer
    private lateinit var seekBar: SeekBar
    private lateinit var question: TextView
    private lateinit var selectedChoice: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepTitle: TextView
    private lateinit var choices: List<MDChoice<String>>
    /**
     * Created once and kept in this field, so updateSeekBarProgressTo can detach and reattach the
     * same instance.
     */
    private var seekBarChangeListener: SeekBar.OnSeekBarChangeListener? = null
    /**
     * Last index of choices, which is also the SeekBar maximum; for example, 5 choices give 4, so
     * progress runs from 0 to 4.
     */
    private var totalChoicesForSeekBar = 0
    private lateinit var taskTheme: TaskTheme
    private var stepCallback: StepCallback? = null
    private lateinit var scaleMinimum: TextView
    private lateinit var scaleMaximum: TextView
    private lateinit var tickMarkLabelsLayout: LinearLayout
    private val job: CompletableJob = Job()
    private var showHeader: Boolean = true
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job

    /**
     * A step that is not a TextScaleStep, or a response that is null or not a StringStepResponse,
     * fails the cast. initViews must come before restoreData, because restoreData reads choices
     * and seekBar.
     */
    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean,
    ) {
        this.step = step as TextScaleStep
        this.stepResponse = stepResponse as StringStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader
        initViews()
        restoreData()
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }

    override fun markErrorFields(stepId: String) {
        // no fields
    }

    override fun resetErrorFieldsColors() {
        // no fields
    }

    private fun initViews() {
        val layoutId =
            when {
                step.presentationStyleVertical -> R.layout.md_step_layout_text_scale_vertical
                else -> R.layout.md_step_layout_text_scale_horizontal
            }
        // Attaching to this view makes the inflated children reachable through the findViewById
        // calls below.
        LayoutInflater.from(context).inflate(layoutId, this, true)

        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        seekBar = findViewById(R.id.text_scale_seekbar)
        question = findViewById(R.id.question)
        selectedChoice = findViewById(R.id.selected_choice_text)

        addTitle()
        addDescription()
        if (step.question != null) {

            question.text =
                HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            question.visibility = View.GONE
        }
        choices = step.textChoices
        totalChoicesForSeekBar = choices.size - 1
        if (step.presentationStyleVertical) {
            tickMarkLabelsLayout = findViewById(R.id.tick_mark_labels_rl)
            seekbarWrapper = findViewById(R.id.seekbar_wrapper)
            // Tick labels are added only once the label column has been laid out. The listener
            // removes itself so the labels are not added again on later layout passes.
            tickMarkLabelsLayout.viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        tickMarkLabelsLayout.viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )
                        addTickMarkTextLabels()
                    }
                }
            )
        } else {
            scaleMinimum = findViewById(R.id.text_scale_minimum)
            scaleMaximum = findViewById(R.id.text_scale_maximum)
            scaleMinimum.text = choices[0].text
            scaleMaximum.text = choices[totalChoicesForSeekBar].text
        }
        seekBar.max = totalChoicesForSeekBar

        if (seekBarChangeListener == null) {
            seekBarChangeListener = object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(
                    seekBar: SeekBar,
                    progress: Int,
                    fromUser: Boolean
                ) {
                    // In the vertical style, progress is inverted: with 5 choices, progress 4
                    // selects choices[0], the top label, and progress 0 selects choices[4].
                    if (step.presentationStyleVertical) {
                        updateTextAndResponse(
                            choices[totalChoicesForSeekBar - progress].text,
                            choices[totalChoicesForSeekBar - progress].value
                        )
                    } else {
                        updateTextAndResponse(
                            choices[progress].text, choices[progress].value
                        )
                    }

                    stepCallback?.notifyResponseChange(stepResponse)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // An alpha of 0 marks that nothing has been chosen yet, so the first touch
                    // makes the thumb visible.
                    if (seekBar.thumb.alpha == 0) {
                        setSeekBarSelectionAlphaTo(seekBar, 255)
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {
                    // A touch that ends without any recorded response, such as a tap where
                    // progress was already 0, still selects the choice at progress 0.
                    if (stepResponse.response.isNullOrBlank() && choices.isNotEmpty()) {
                        onProgressChanged(seekBar, 0, true)
                    }
                }
            }
        }
        seekBar.setOnSeekBarChangeListener(seekBarChangeListener)
    }

    private fun addTickMarkTextLabels() {
        // we set each TextView width as 1/number of choices
        for (i in choices.indices) {

            var layoutParams: LinearLayout.LayoutParams
            val tickLabel = TextView(context).also {
                // Specify the LayoutParams
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
                    1.0f
                )
                // Every label gets weight 1 and the same left margin, so the labels share the
                // column's height equally.
                layoutParams.leftMargin = context.resources.getDimension(R.dimen.md_margin_left).toInt()
                it.text = choices[i].text
                it.setTextAppearance(R.style.TextStyle44)
                it.setTextColor(context.getColor(R.color.midnight_blue))

            }
            if (i == 0) {
                // first element need to be on the top
                tickLabel.gravity = Gravity.TOP
            } else if (i == choices.lastIndex) {
                // last element need to be on the bottom
                tickLabel.gravity = Gravity.BOTTOM
            } else {
                // all in middle need to be center vertical
                tickLabel.gravity = Gravity.CENTER_VERTICAL
            }

            tickLabel.layoutParams = layoutParams
            // The tag holds the progress value for this label, using the same inversion as the
            // listener; with 5 choices, label 0 gets tag 4.
            tickLabel.tag = totalChoicesForSeekBar - i
            tickLabel.setOnClickListener(object : OnClickListener {
                override fun onClick(v: View) {
                    setSeekBarSelectionAlphaTo(seekBar, 255)
                    val target = v.tag as Int
                    // Setting the progress to its current value fires no change callback, so the
                    // listener is called directly to record the response and notify.
                    if (seekBar.progress == target) {
                        seekBarChangeListener?.onProgressChanged(seekBar, target, true)
                    } else {
                        seekBar.progress = target
                    }
                }
            })

            tickMarkLabelsLayout.addView(tickLabel)
        }
    }

    private fun addTitle() {
        // The title is shown only when headers are allowed and the step text is not blank; hidden
        // views get no text.
        stepTitle.isVisible = showHeader && !step.text.isNullOrBlank()
        if (stepTitle.isVisible) {
            step.text?.let { stepTitle.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT) }
        }

    }

    private fun addDescription() {
           // Follows the same visibility rule as the title, applied to the step description.
           stepDescription.isVisible = showHeader && !step.description.isNullOrBlank()
            if (stepDescription.isVisible) {
                step.description?.let { description ->
                    stepDescription.text = HtmlCompat.fromHtml(
                        description,
                        HtmlCompat.FROM_HTML_MODE_COMPACT
                    )
                }
            }

    }

    private fun restoreData() {
        // A saved response is restored by matching choice values, and the first match wins. If no
        // value matches, nothing is updated.
        if (!stepResponse.response.isNullOrEmpty()) {
            for (i in choices.indices) {
                val choice = choices[i]
                if (choice.value == stepResponse.response) {
                    updateSeekBarProgressTo(i)
                    updateTextAndResponse(choice.text, choice.value)
                    stepCallback?.notifyResponseChange(stepResponse)
                    break
                }
            }
        } else {

            val defaultIndex = step.defaultIndex?.toInt()
            // The default index is used only when it falls within the choices; otherwise the thumb
            // is hidden to show that nothing is selected.
            if (defaultIndex != null && defaultIndex >= 0 && defaultIndex < choices.size) {
                val text = choices[defaultIndex].text
                updateTextAndResponse(text, choices[defaultIndex].value.toString())
                updateSeekBarProgressTo(defaultIndex)
                stepCallback?.notifyResponseChange(stepResponse)
            } else {
                setSeekBarSelectionAlphaTo(seekBar, 0)
            }
        }
    }

    private fun setSeekBarSelectionAlphaTo(seekBar: SeekBar, alphaTo255: Int) {
        // mutate() gives this SeekBar its own drawable state, so the alpha change does not reach
        // other views sharing the same thumb drawable.
        val thumbDrawable = seekBar.thumb.mutate()
        thumbDrawable.alpha = alphaTo255
    }

    private fun updateSeekBarProgressTo(value: Int) {
        // Posting defers the change to the view's message queue. The listener is detached so this
        // programmatic move does not re-enter onProgressChanged; callers update the text and
        // response themselves.
        seekBar.post {
            seekBar.setOnSeekBarChangeListener(null)
            if(step.presentationStyleVertical){
                // Converts the choice index to progress for the vertical style: with 5 choices,
                // index 1 becomes progress 3.
                seekBar.progress = totalChoicesForSeekBar - value

            }else{
                seekBar.progress = value
            }

            seekBar.setOnSeekBarChangeListener(seekBarChangeListener)
        }
    }

    private fun updateTextAndResponse(choiceText: String, responseValue: String) {
        // The color is set again on every update, not only at inflation.
        selectedChoice.setTextColor(context.getColor(R.color.midnight_blue))
        selectedChoice.text = choiceText
        stepResponse.response = responseValue
    }

}
