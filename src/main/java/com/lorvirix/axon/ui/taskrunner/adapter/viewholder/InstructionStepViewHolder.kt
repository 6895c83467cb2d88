/*
 * Shows an instruction step in the review list as a title plus an optional HTML description, with
 * the edit button hidden; the holder is built with no click handler.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.InstructionStep

class InstructionStepViewHolder(itemView: View) : BaseReviewStepViewHolder(itemView, null) {


    val title = itemView.findViewById<TextView>(R.id.instructionStepTitle)
    val description = itemView.findViewById<TextView>(R.id.instructionStepDescription)

    /**
     * INVISIBLE keeps the button's space in the layout while it cannot be seen.
     */
    val button = itemView.findViewById<View>(R.id.reviewStepEditButton).apply {
        visibility = View.INVISIBLE
    }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)

        ((data.step as? InstructionStep)?.let { instructionStep ->
            if (instructionStep.description.isNullOrBlank()) {
                description.visibility = View.GONE
                ""
            } else {
                description.visibility = View.VISIBLE
                stepResultViewUtils.getHtmlCompat(instructionStep.description!!)
            }
        } ?: kotlin.run {
            description.visibility = View.GONE
            ""
        }).also { answer ->
            description.text = answer
        }
    }

}
