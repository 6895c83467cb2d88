/*
 * Shows a continuous-scale step in the review list. After the base bind, the title and question
 * are taken from the step. The response, whatever its type, is turned into text with toString and
 * shown as the answer.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class ContinuousScaleStepViewHolder(itemView: View,
                                    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                    isInForm: Boolean = false)
    : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title: TextView = itemView.findViewById(R.id.continuousScaleStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.continuousScaleStepQuestionItself)
    private val answer: TextView = itemView.findViewById(R.id.continuousScaleStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)

        stepResultViewUtils.setQuestion(question, data.step)

        // Without a cast, any response type is accepted, and a null response stays null and shows
        // as skipped.
        stepResultViewUtils.setAnswer(answer, data.response?.toString())
    }

}
