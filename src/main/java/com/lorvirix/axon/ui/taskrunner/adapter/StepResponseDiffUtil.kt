/*
 * Lets DiffUtil keep review rows in place across list updates and redraw only the rows that
 * changed.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.annotation.SuppressLint
import androidx.recyclerview.widget.DiffUtil
import com.lorvirix.axon.managers.taskrunner.StepResponse

/**
 * Review rows are the same item when they answer the same step, and unchanged while the answer is.
 */
class StepResponseDiffUtil : DiffUtil.ItemCallback<StepResponse<*>>() {

    override fun areItemsTheSame(oldItem: StepResponse<*>, newItem: StepResponse<*>): Boolean =
        oldItem.identifier == newItem.identifier

    /**
     * The response is compared with equals. Answer types without value equality count as changed
     * whenever a new instance arrives.
     */
    @SuppressLint("DiffUtilEquals")
    override fun areContentsTheSame(oldItem: StepResponse<*>, newItem: StepResponse<*>): Boolean =
        oldItem.response == newItem.response && oldItem.isSkipped == newItem.isSkipped
}
