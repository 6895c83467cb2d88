/*
 * Shows a yes/no step in the review list. After the base bind, the title comes from the step text
 * and the question line from setQuestion. A Boolean response becomes the localized yes or no for
 * the answer.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class BooleanStepViewHolder(itemView: View,
                            clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                            isInForm: Boolean = false)
    : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title: TextView = itemView.findViewById(R.id.booleanStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.booleanStepQuestionItself)
    private val answer: TextView = itemView.findViewById(R.id.booleanStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)

        // A null response stays null through let and shows as skipped, while true maps to md_yes
        // and false to md_no. A response that is not a Boolean fails the cast.
        stepResultViewUtils.setAnswer(answer, (data.response as Boolean?)?.let {
            stepResultViewUtils.getLocalizedString(itemView.context, if (it) R.string.md_yes else R.string.md_no)
        })

    }

}
