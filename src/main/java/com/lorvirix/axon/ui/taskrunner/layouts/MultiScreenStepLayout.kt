/*
 * Inflates md_step_layout_multi_screen into itself at construction and implements StepLayout with
 * empty methods, so the step, response, theme, header flag and callback passed in are ignored.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater

import androidx.constraintlayout.widget.ConstraintLayout

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme

import kotlin.jvm.JvmOverloads

class MultiScreenStepLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                      defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout {

  init {
    LayoutInflater.from(context).inflate(R.layout.md_step_layout_multi_screen, this, true)
  }

  /**
   * Nothing is bound here; the inflated layout stays unchanged whatever step is given.
   */
  override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
  }

  override fun setStepCallback(stepCallback: StepCallback) {
  }
}
