/*
 * Lets DiffUtil match task rows across list updates and animate only the rows that changed.
 */
package com.lorvirix.axon.flask.ui.tasks

import androidx.recyclerview.widget.DiffUtil
import com.lorvirix.axon.flask.timewindow.TaskItem

/**
 * Rows are the same item when their kind, category and task match; their contents when the
 * whole row is equal.
 */
class BaseTaskItemDiffUtil : DiffUtil.ItemCallback<TaskItem>() {

    /**
     * Rows without a task compare null to null, so they match on type and category alone.
     */
    override fun areItemsTheSame(oldItem: TaskItem, newItem: TaskItem): Boolean =
        oldItem.type == newItem.type && oldItem.category == newItem.category && oldItem.task?.id == newItem.task?.id

    override fun areContentsTheSame(oldItem: TaskItem, newItem: TaskItem): Boolean = oldItem == newItem
}
