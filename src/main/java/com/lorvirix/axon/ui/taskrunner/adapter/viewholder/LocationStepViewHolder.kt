/*
 * Shows a location answer by reading the response as a "latitude:longitude" string and printing it
 * as two labelled lines.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class LocationStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title = itemView.findViewById<TextView>(R.id.locationStepQuestionTitle)
    val question = itemView.findViewById<TextView>(R.id.locationStepQuestionItself)
    val answer = itemView.findViewById<TextView>(R.id.locationStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        // For "48.85:2.35" the split gives ["48.85", "2.35"], printed as the latitude label and
        // value, a newline, then the longitude label and value; a null response passes null to
        // setAnswer.
        val answerToPrint = (data.response as String?)?.let {
            val latText = itemView.resources.getString(R.string.md_reviewstep_latitude)
            val longText = itemView.resources.getString(R.string.md_reviewstep_longitude)
            val latLon = it.split(":")
            "$latText : ${latLon[0]} \n$longText : ${latLon[1]}"
        }
        stepResultViewUtils.setAnswer(answer, answerToPrint)
    }
}
