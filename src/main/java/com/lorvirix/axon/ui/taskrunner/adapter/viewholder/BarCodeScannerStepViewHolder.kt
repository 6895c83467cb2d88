/*
 * Shows a barcode scanner step in the review list. After the base bind sets up the edit button and
 * margins, the step text becomes the title and the scanned string becomes the answer. A null or
 * empty answer shows as skipped.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.BarcodeScannerStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

class BarCodeScannerStepViewHolder(itemView: View,
                                   clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                   isInForm: Boolean = false)
    : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    private val title: TextView = itemView.findViewById(R.id.barcodeStepQuestionTitle)
    private val answer: TextView = itemView.findViewById(R.id.barcodeStepQuestionAnswer)

    override fun bind(data: StepResponse<*>) {
        super.bind(data)
        // Throws ClassCastException if the response's step is not a BarcodeScannerStep.
        val step = data.step as BarcodeScannerStep
        stepResultViewUtils.setTitle(title, step.text)
        stepResultViewUtils.setAnswer(answer, data.response as String?)
    }
}
