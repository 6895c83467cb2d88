/*
 * Renders a form section header inside a form review, setting its title from the step text as HTML
 * only when that text is non-null; it has no click handler and always tells the base class it is
 * in a form.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse

class FormSectionStepViewHolder(itemView: View) :
    BaseReviewStepViewHolder(itemView, null, true) {

    val title: TextView = itemView.findViewById(R.id.formSectionStepQuestionTitle)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        data.step.text?.let {
            title.text = stepResultViewUtils.getHtmlCompat(it)
        }
    }
}
