/*
 * Shows an integer-scale answer as title, question and the response's toString, all set through
 * stepResultViewUtils.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class IntegerScaleStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title = itemView.findViewById<TextView>(R.id.integerScaleStepQuestionTitle)
    val question = itemView.findViewById<TextView>(R.id.integerScaleStepQuestion)
    val answer = itemView.findViewById<TextView>(R.id.integerScaleStepQuestionAnswer)


    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        // A response of 7 is shown as "7"; a null response passes null to setAnswer.
        stepResultViewUtils.setAnswer(answer, data.response?.toString())
    }
}
