/*
 * Shows an autocomplete step's result as a review row. The base bind runs first and sets up the
 * edit button and margins. The step text then fills the title and the question line shows the
 * question, or else the description. The response string goes to the answer view, where a null or
 * empty value shows as skipped.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.AutocompleteStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class AutoCompleteStepViewHolder(itemView: View,
                                 clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                 isInForm: Boolean) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title: TextView = itemView.findViewById(R.id.autocompleteStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.autocompleteStepQuestionItself)
    private val answer: TextView = itemView.findViewById(R.id.autocompleteStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        // The cast throws ClassCastException if this holder is bound to a response whose step is
        // not an AutocompleteStep.
        val step = data.step as AutocompleteStep
        stepResultViewUtils.setTitle(title, step.text)

        // Shows the question, falling back to the description when the question is blank
        question.text = stepResultViewUtils.getHtmlCompat(when {
            !step.question.isNullOrBlank() -> {
                question.visibility = View.VISIBLE
                step.question
            }
            !step.description.isNullOrBlank() -> {
                question.visibility = View.VISIBLE
                step.description!!
            }
            else -> {
                // Every branch sets the visibility, so a recycled row never keeps the previous
                // step's state; this branch also clears any earlier text.
                question.visibility = View.GONE
                ""
            }
        })

        // A response that is not a String fails this cast, while null reaches setAnswer's skipped
        // branch.
        stepResultViewUtils.setAnswer(answer, data.response as String?)
    }

}
