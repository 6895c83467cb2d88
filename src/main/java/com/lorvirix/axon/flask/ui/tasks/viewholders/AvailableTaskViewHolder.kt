/*
 * Binds a task row that shows only a title and opens the task when tapped. At construction it
 * tints the title and icon with the study's principal text color, taken from a StudyRepository
 * supplied by Koin.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.ui.tasks.TasksAdapter
import org.koin.core.get

class AvailableTaskViewHolder(itemView: View, val listener: TasksAdapter.OnTaskItemClickListener) : BaseViewHolder(itemView) {

    private val availableTaskTitle: TextView = itemView.findViewById(R.id.availableTaskTitle)
    private val imageView: ImageView = itemView.findViewById(R.id.imageView)

    init {

        // The repository is resolved through Koin once per holder, and studyConfiguration must be
        // non-null at that point or the !! throws.
        val studyRepository: StudyRepository = get()
        studyRepository.studyConfiguration.let { studyConfiguration ->
            availableTaskTitle.let { tv ->
                tv.setTextColor(studyConfiguration!!.getPrincipalTextColor())
            }
            imageView.setColorFilter(studyConfiguration!!.getPrincipalTextColor())
        }
    }

    override fun bind(taskItem: TaskItem) {
        availableTaskTitle.text = taskItem.task?.name
        // The listener is replaced on every bind, so a recycled view reports the task of its
        // current item, which may be null.
        itemView.setOnClickListener { listener.onTaskClick(taskItem.task) }
    }

}
