/*
 * Binds a completed task row: the title comes from the task name and the completion time from the
 * base helper, upper-cased with Locale.ROOT so its casing rules do not depend on the device
 * locale.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskItem
import java.util.Locale

class CompletedTaskViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val completedTitleTextView: TextView = itemView.findViewById(R.id.completedTitleTextView)
    private val completedTimeTextView: TextView = itemView.findViewById(R.id.completedTimeTextView)

    override fun bind(taskItem: TaskItem) {
        completedTitleTextView.text = taskItem.task?.name
        taskItem.task?.let {
            completedTimeTextView.text = getTaskTime(taskItem.type, it)?.toUpperCase(Locale.ROOT)
        }
    }
}
