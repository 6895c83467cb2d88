/*
 * Shows a numeric answer, appending the step's units after a space when the step defines any.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class NumericStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title = itemView.findViewById<TextView>(R.id.numericStepQuestionTitle)
    val question = itemView.findViewById<TextView>(R.id.numericStepQuestionItself)
    val answer = itemView.findViewById<TextView>(R.id.numericStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        // The step must be a NumericStep; the cast fails for any other step type.
        val step = data.step as NumericStep
        var answerString = data.response?.toString()
        // A response of 72 with units "kg" gives "72 kg"; with null or blank units it stays "72";
        // a null response stays null.
        answerString = answerString?.let {
            it.takeIf { !step.units.isNullOrBlank() }
                    ?.let { step.units?.let { units -> "$it $units" } }
                    ?: it
        }
        stepResultViewUtils.setAnswer(answer, answerString)
    }
}
