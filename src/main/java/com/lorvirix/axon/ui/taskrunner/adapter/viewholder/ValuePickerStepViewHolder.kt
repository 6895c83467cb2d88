package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ValuePickerStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class ValuePickerStepViewHolder(itemView: View,
                                clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                isInForm: Boolean = false) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title: TextView = itemView.findViewById(R.id.valuePickerStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.valuePickerStepQuestion)
    private val answer: TextView = itemView.findViewById(R.id.valuePickerStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        stepResultViewUtils.setAnswer(answer, getSelectedAnswer(data))
    }

    // Maps the stored response value to the text of the choice with that value.
    @VisibleForTesting
    fun getSelectedAnswer(data: StepResponse<*>): String? {
        // A null response yields null. A non-string response or a step other than ValuePickerStep
        // throws on the cast, and a response equal to no choice value throws
        // NoSuchElementException.
        return (data.response as String?)?.let { docValue ->
            (data.step as ValuePickerStep).textChoices.first { textChoice -> docValue == textChoice.value }.text
        }
    }
}
