/*
 * Shows a text step in the review list: after the base bind, the title and question are filled,
 * and the answer view gets either the response string or, for a secure step, a fixed placeholder
 * string, so secure input is not shown.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.TextStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

internal class TextStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title: TextView = itemView.findViewById(R.id.textStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.textStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.textStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        // The cast requires the adapter to pass this holder only TextStep data; any other step
        // type throws ClassCastException here.
        val isSecure = (data.step as TextStep).isSecure
        if (isSecure) {
            answer.text = itemView.context.getString(R.string.md_secure_text)
        } else {
            stepResultViewUtils.setAnswer(answer, data.response as String?)
        }
    }
}
