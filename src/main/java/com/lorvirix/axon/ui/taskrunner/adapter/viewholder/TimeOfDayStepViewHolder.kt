/*
 * Shows a time-of-day step in the review list: after the base bind and the title and question, the
 * stored time string is reformatted for display in the short format style by the injected
 * DateTimeFormatFactory.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter
import com.lorvirix.axon.utils.DateTimeFormatFactory
import java.time.format.FormatStyle
import org.koin.core.KoinComponent
import org.koin.core.inject

internal class TimeOfDayStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm), KoinComponent {

    private val dateFormatFactory by inject<DateTimeFormatFactory>()

    val title: TextView = itemView.findViewById(R.id.timeOfDayStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.timeOfDayStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.timeOfDayStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)

        // A null response skips formatting entirely, so setAnswer receives null and the formatter
        // is never called without input.
        val timeString = data.response as String?
        if (timeString != null) {
            val formattedTime =
                dateFormatFactory.formatTimeResponseForPresentation(FormatStyle.SHORT, timeString)
            stepResultViewUtils.setAnswer(answer, formattedTime)
        } else {
            stepResultViewUtils.setAnswer(answer, timeString)
        }
    }
}
