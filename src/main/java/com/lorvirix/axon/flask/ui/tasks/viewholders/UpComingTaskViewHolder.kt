/*
 * Binds an upcoming task row with its title, the window time text and a countdown. It calls the
 * adapter's listener to reload the task order once the countdown reports that the window boundary
 * is reached.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.ui.tasks.TasksAdapter

/**
 * ViewHolder for holding UPCOMING tasks under different time window:
 * DAILY
 * MONTHLY
 * WEEKLY
 *
 * */


class UpComingTaskViewHolder(itemView: View, val listener: TasksAdapter.OnTaskItemClickListener) : BaseViewHolder(itemView) {
    private val upcomingTaskTitleTextView: TextView = itemView.findViewById(R.id.upcomingTaskTitleTextView)
    private val upcomingTaskTimerTextView: TextView = itemView.findViewById(R.id.upcomingTaskTimerTextView)
    private val upcomingTaskTimeTextView: TextView = itemView.findViewById(R.id.upcomingTaskTimeTextView)

    override fun bind(taskItem: TaskItem) {
        upcomingTaskTitleTextView.text = taskItem.task?.name
        taskItem.task?.let {
            upcomingTaskTimeTextView.text = getTaskTime(taskItem.type, it)
        }

        // Requires a non-null task. A null countdown means exactly zero or negative time left,
        // which triggers reloadTasksOrder instead of a timer text update.
        val displayTime = getRestrictedTimeInStringFormat(taskItem.task!!, taskItem.type)

        displayTime?.let {
            upcomingTaskTimerTextView.text = it
        }?: run {
            listener.reloadTasksOrder()
        }
    }
}
