/*
 * Shows a date or date-time step's answer in the review list. `bind` sets the title and question
 * through `stepResultViewUtils`. It then formats the stored response string with the injected
 * `DateTimeFormatFactory` and passes the result to `setAnswer`, or null when there is no answer.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter
import com.lorvirix.axon.utils.DateTimeFormatFactory
import java.time.format.FormatStyle
import org.koin.core.KoinComponent
import org.koin.core.inject

class DateTimeStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm), KoinComponent {

    val title: TextView = itemView.findViewById(R.id.dateTimeStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.dateTimeStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.dateTimeStepQuestionAnswer)

    /**
     * Koin resolves this lazily on first use, which only happens when a response is non-empty, so
     * the container must be ready before such a bind.
     */
    private val dateFormatFactory: DateTimeFormatFactory by inject()

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)

        val rawResponse = data.response as String?

        val answerString = if (rawResponse.isNullOrEmpty()) {
            null
        } else if ((data.step as DateStep).isDateOnly) {
            dateFormatFactory.formatDateOnlyFromResponse(FormatStyle.LONG, rawResponse)
        } else {
            dateFormatFactory.formatDateTimeFromResponse(FormatStyle.LONG, FormatStyle.SHORT, rawResponse)
        }

        stepResultViewUtils.setAnswer(answer, answerString)
    }
}
