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
            // The null check above returns null before this, but a non-null response that contains
            // no choice value makes first throw NoSuchElementException. When several values match,
            // the earliest choice in textChoices wins.
            step.textChoices.first { choice -> response.contains(choice.value) }.text
        }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        getStepResultViewUtils().setTitle(title, data.step.text)
        getStepResultViewUtils().setQuestion(question, data.step)
        val selectedAnswer = getSelectedAnswer(data)
        getStepResultViewUtils().setAnswer(answer, selectedAnswer)
    }
}
