/*
 * Feeds task rows to a RecyclerView, letting ListAdapter diff each submitted list of TaskItem with
 * BaseTaskItemDiffUtil. Each item's TaskItemType ordinal becomes its view type. onCreateViewHolder
 * maps that number back to a layout and a BaseViewHolder subclass, and onBindViewHolder passes the
 * item to that holder's bind. Clicks go back to the owner through the listener given at
 * construction.
 */
package com.lorvirix.axon.flask.ui.tasks

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.timewindow.TaskItemType
import com.lorvirix.axon.flask.ui.tasks.viewholders.AvailableTaskViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.AvailableTimeWindowTaskViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.BaseViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.CompletedTaskViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.DividerViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.EmptyItemViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.MissedTaskViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.SubTitleViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.TitleViewHolder
import com.lorvirix.axon.flask.ui.tasks.viewholders.UpComingTaskViewHolder
import com.lorvirix.axon.model.task.Task

/**
 * The listener is a JvmField, so Java callers read it as a plain field; the adapter keeps it for
 * its whole life and passes it into the holders for three row types.
 */
class TasksAdapter(@JvmField val listener: OnTaskItemClickListener) : ListAdapter<TaskItem, BaseViewHolder>(BaseTaskItemDiffUtil()) {

    override fun getItemViewType(position: Int): Int {
        // The ordinal makes a round trip: an item of type COMPLETED returns COMPLETED.ordinal
        // here, and that same number selects CompletedTaskViewHolder below, so the two methods
        // must stay in step.
        return getItem(position).type.ordinal
    }

    override fun onBindViewHolder(viewHolder: BaseViewHolder, position: Int) {
        val item = getItem(position)
        viewHolder.bind(item)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TaskItemType.TITLE.ordinal -> {
                // attachToRoot is false because RecyclerView attaches the view itself; parent is
                // passed so the view gets its layout params from it.
                TitleViewHolder(inflater.inflate(R.layout.header_viewholder, parent, false))
            }
            TaskItemType.SUBTITLE.ordinal -> {
                SubTitleViewHolder(inflater.inflate(R.layout.sub_header_viewholder, parent, false))
            }
            TaskItemType.DIVIDER.ordinal -> {
                DividerViewHolder(inflater.inflate(R.layout.divider_viewholder, parent, false))
            }
            // Only the AVAILABLE, UPCOMING and AVAILABLE_TIME_RESTRICTED holders receive the
            // listener, so the other rows cannot report task clicks.
            TaskItemType.AVAILABLE.ordinal -> {
                AvailableTaskViewHolder(inflater.inflate(R.layout.available_viewholder, parent, false),
                                        listener)
            }
            TaskItemType.MISSED.ordinal -> {
                MissedTaskViewHolder(inflater.inflate(R.layout.missed_viewholder, parent, false))
            }
            TaskItemType.COMPLETED.ordinal -> {
                CompletedTaskViewHolder(inflater.inflate(R.layout.completed_viewholder, parent, false))
            }
            TaskItemType.UPCOMING.ordinal -> {
                UpComingTaskViewHolder(inflater.inflate(R.layout.upcoming_viewholder, parent, false),
                                       listener)
            }
            TaskItemType.AVAILABLE_TIME_RESTRICTED.ordinal -> {
                AvailableTimeWindowTaskViewHolder(inflater.inflate(R.layout.available_time_restricted_viewholder, parent, false),
                                                  listener)
            }
            else -> {
                // don't return null, return the empty view holder so we don't crash.
                EmptyItemViewHolder(inflater.inflate(R.layout.upcoming_viewholder, parent, false))
            }
        }
    }

    /**
     * Callbacks from the rows to the adapter's owner; onTaskClick accepts a null task.
     */
    interface OnTaskItemClickListener {
        fun onTaskClick(task: Task?)
        fun reloadTasksOrder()
    }
}
