/*
 * Shows a time-interval step in the review list. The response is read as a count of seconds,
 * turned into an hours-and-minutes label through the injected DateTimeFormatFactory, and passed to
 * the shared answer setter, or null when there is no response.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter
import com.lorvirix.axon.utils.DateTimeFormatFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

internal class TimeIntervalsStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm), KoinComponent {

    /**
     * Lazily resolved from Koin, so the factory must be registered before the first bind that
     * carries a non-null response.
     */
    private val dateFormatFactory by inject<DateTimeFormatFactory>()

    val title: TextView = itemView.findViewById(R.id.timeIntervalsStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.timeIntervalsStepQuestionItself)
    val answer: TextView = itemView.findViewById(R.id.timeIntervalsStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)

        val timeStamp = data.response as Int?
        val intervalString = timeStamp?.let {
            // values[0] is used as hours and values[1] as minutes; a returned pair of 2 and 5
            // yields "2 <hours> 5 <minutes>" with the localized unit strings.
            val values = dateFormatFactory.hoursAndMinutesFromSeconds(timeStamp)
            val hours =
                values[0].toString() + " " + itemView.resources.getString(R.string.md_reviewstep_hours) + " "
            val minutes =
                values[1].toString() + " " + itemView.resources.getString(R.string.md_reviewstep_minutes)
            hours + minutes
        }

        stepResultViewUtils.setAnswer(answer, intervalString)
    }
}
