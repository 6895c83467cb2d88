/*
 * Shows an email step in the review list. After the base bind, the title and question come from
 * the step, and the raw response string goes unchanged to `setAnswer`, so a null response is
 * passed on as null.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class EmailStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title: TextView = itemView.findViewById(R.id.emailStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.emailStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.emailStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        stepResultViewUtils.setAnswer(answer, data.response as String?)
    }
}
