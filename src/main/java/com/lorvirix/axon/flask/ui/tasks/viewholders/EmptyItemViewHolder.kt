/*
 * Row holder whose bind leaves its inflated view unchanged for any item.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import com.lorvirix.axon.flask.timewindow.TaskItem

class EmptyItemViewHolder(itemView: View) : BaseViewHolder(itemView) {

    override fun bind(taskItem: TaskItem) {
        // DO nothing.
    }
}
