/*
 * Binds a missed task row with its title, the time text the base helper gives for the item's type,
 * and a localized missed-task note.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskItem

class MissedTaskViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val missedTaskTitleTv: TextView = itemView.findViewById(R.id.missedTaskTitleTextView)
    private val missedTaskTimeTv: TextView = itemView.findViewById(R.id.missedTaskTimeTextView)
    private val missedTaskNoteTextView: TextView = itemView.findViewById(R.id.missedTaskNoteTextView)

    override fun bind(taskItem: TaskItem) {
        // The item must carry a task, because it is force-unwrapped here before the null-safe
        // title read.
        missedTaskTimeTv.text = getTaskTime(taskItem.type, taskItem.task!!)
        missedTaskTitleTv.text = taskItem.task?.name
        missedTaskNoteTextView.text = localizationUtils.getLocalizedString(context, R.string.task_missed)
    }
}
