package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import com.lorvirix.axon.flask.timewindow.TaskItem

/**
 * Class  [DividerViewHolder] which will be used render the line divider between tasks in different time window
 * */

class DividerViewHolder(itemView: View) : BaseViewHolder(itemView) {
    /**
     * The divider layout is static, so binding sets nothing.
     */
    override fun bind(taskItem: TaskItem) {
        // DO nothing
    }
}
