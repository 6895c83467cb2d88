package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.TextScaleStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

internal class TextScaleStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title: TextView = itemView.findViewById(R.id.textScaleStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.textScaleStepQuestion)
    val answer: TextView = itemView.findViewById(R.id.textScaleStepQuestionAnswer)

    /**
     * Check if [TextScaleStep] value is contained in raw response data and use it subsequently to
     * fill the [answer] view.
     */
    @VisibleForTesting
    fun getSelectedAnswer(data: StepResponse<*>): String? =
        (data.response as String?)?.let { response ->
            val step = data.step as TextScaleStep
            // The null check above returns null before this, but a non-null response equal to no
            // choice value makes first throw NoSuchElementException.
            step.textChoices.first { choice -> response == choice.value }.text
        }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        val selectedAnswer = getSelectedAnswer(data)
        stepResultViewUtils.setAnswer(answer, selectedAnswer)
    }
}
