/*
 * Fills the header row of a review with the task title, step title and subtitle, taken from the
 * ReviewStepResponse and its ReviewStep, and uses localized defaults when the step gives no title
 * or question.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.ReviewStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ReviewStep

class ReviewStepHeaderViewHolder(itemView: View) : BaseReviewStepViewHolder(itemView, null) {

    val taskTitle = itemView.findViewById<TextView>(R.id.taskStepHeaderTitle)
    val stepTitle = itemView.findViewById<TextView>(R.id.reviewStepHeaderTitle)
    val subTitle = itemView.findViewById<TextView>(R.id.reviewStepHeaderSubTitle)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        // Inside with, taskTitle names the response's property, so the holder's own view must be
        // reached through the labelled this.
        with(data as ReviewStepResponse) {
            val step = this.step
            // A null task title leaves the view's current text unchanged.
            this.taskTitle?.let { tt ->
                this@ReviewStepHeaderViewHolder.taskTitle.text = tt
            }
            ((step as? ReviewStep)?.text?.takeIf { it.isNotBlank() }
                    ?.let { stepResultViewUtils.getHtmlCompat(it) }
                    ?: stepResultViewUtils.getLocalizedString(itemView.context, R.string.md_reviewstep_review))
                            .also { thisText ->
                                this@ReviewStepHeaderViewHolder.stepTitle.text = thisText
                            }

            // The question is checked with isNullOrEmpty while the title uses isNotBlank, so a
            // whitespace-only question is still rendered as HTML rather than falling back to the
            // default description.
            if (step is ReviewStep && !step.question.isNullOrEmpty()) {
                step.question?.let {
                    subTitle.text = stepResultViewUtils.getHtmlCompat(it)
                }
            } else {
                subTitle.text = stepResultViewUtils.getLocalizedString(itemView.context, R.string.md_reviewstep_description)
            }
        }
    }

}
