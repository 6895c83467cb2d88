/*
 * Binds a step response to three text views for review, showing a "c_boolean" response as
 * localized yes or no and hiding the answer view for "c_instruction" steps.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.WebViewStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class WebViewStepViewHolder(itemView: View,
                            clickHandler: ReviewStepAdapter.InternalClickDelegate?) : BaseReviewStepViewHolder(itemView, clickHandler) {
    private val title: TextView = itemView.findViewById(R.id.webViewStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.webViewStepQuestionItself)
    private val answer: TextView = itemView.findViewById(R.id.webViewStepQuestionAnswer)

    /**
     * Gives null for a null input, otherwise the localized yes or no string.
     */
    private fun getLocalizedBoolean(result: Boolean?): String? {
        var answerText: String? = null
        result?.let { answerText = stepResultViewUtils.getLocalizedString(itemView.context, if (it) R.string.md_yes else R.string.md_no) }
        return answerText
    }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)

        // A non-string response throws on this cast, and a null one skips the conversion and
        // visibility steps below.
        var answer: String? = data.response as String?

        if (answer != null && data.step is WebViewStep) {
            val responseType = data.step.responseType

            // String.toBoolean gives true only for "true" in any case, so "yes" shows as no.
            when (responseType) {
                "c_boolean" -> answer = getLocalizedBoolean(answer.toBoolean())
            }

            // Visibility is set only on this path, so a null answer leaves the earlier visibility.
            this.answer.visibility = if (data.step.responseType == "c_instruction") View.GONE else View.VISIBLE
        }

        stepResultViewUtils.setAnswer(this.answer, answer)
    }
}
