/*
 * Shows a form step as a title above a nested review list of its sub-answers. `bind` reads the
 * response as a list of `StepResponse` and keeps the visible entries whose step belongs to the
 * form. It then either shows the skipped label or gives the nested `RecyclerView` a freshly built
 * `ReviewStepAdapter`.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class FormStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?) :
    BaseReviewStepViewHolder(itemView, clickHandler) {

    val title: TextView = itemView.findViewById(R.id.formStepTitle)
    val skipped: TextView = itemView.findViewById(R.id.formStepSkipped)
    val recyclerView: RecyclerView = itemView.findViewById(R.id.formStepRecyclerView)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.text)

        // Example: with three sub-responses, where one step is hidden and one is not in
        // `formItems`, one row is left. A null response yields null, which is treated as skipped.
        val subStepsAndResults =
            (data.step as FormStep)
                .let { formStep ->
                    (data.response as List<StepResponse<*>>?)?.asSequence()
                        ?.filterNot { it.step.isHidden }
                        ?.filter { formStep.formItems.contains(it.step) }
                        ?.toList()
                }

        if (subStepsAndResults.isNullOrEmpty()) {
            stepResultViewUtils.setAnswer(skipped, null)
            skipped.visibility = VISIBLE
            recyclerView.visibility = GONE
        } else {
            skipped.visibility = GONE
            recyclerView.visibility = VISIBLE
            // A new adapter is built on every bind, so a recycled holder never keeps the rows of
            // the form it showed before.
            recyclerView.adapter = getReviewAdapter(subStepsAndResults)
            recyclerView.setHasFixedSize(true)
        }
    }

    fun getReviewAdapter(stepsAndResults: List<StepResponse<*>>): ReviewStepAdapter =
        ReviewStepAdapter(true).apply {
            submitList(stepsAndResults)
        }
}
