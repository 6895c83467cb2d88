/*
 * Binds a time-window task row with the task title, its time from getTaskTime and a remaining-time
 * text from getRestrictedTimeInStringFormat, tinting the title and icon with the study color at
 * construction. When no remaining time is returned, it asks the listener to reload the task order
 * instead of updating the timer.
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

class AvailableTimeWindowTaskViewHolder(itemView: View, val listener: TasksAdapter.OnTaskItemClickListener) : BaseViewHolder(itemView) {

    private val taskTitleTv: TextView = itemView.findViewById(R.id.upcomingTimeWindowTaskTitleTextView)
    private val taskTimeTv: TextView = itemView.findViewById(R.id.upcomingTimeWindowTaskTimeTextView)
    private val taskTimerTv: TextView = itemView.findViewById(R.id.upcomingTimeWindowTaskTimerTextView)
    private val imageView: ImageView = itemView.findViewById(R.id.imageView)

    init {

        // Same Koin lookup as the plain task row; a null studyConfiguration throws here.
        val studyRepository: StudyRepository = get()
        studyRepository.studyConfiguration.let { studyConfiguration ->
            taskTitleTv.let { tv ->
                tv.setTextColor(studyConfiguration!!.getPrincipalTextColor())
            }
            imageView.setColorFilter(studyConfiguration!!.getPrincipalTextColor())
        }
    }

    override fun bind(taskItem: TaskItem) {
        taskTitleTv.text = taskItem.task?.name
        // Unlike the title, this needs a non-null task, so a null task throws before the click
        // listener is set.
        taskTimeTv.text = getTaskTime(taskItem.type, taskItem.task!!)
        val time = getRestrictedTimeInStringFormat(taskItem.task!!, taskItem.type)
        // No remaining time means the window has changed, so the list order is refreshed
        time?.let {
            taskTimerTv.text = time
        } ?: listener.reloadTasksOrder()

        // The listener is set on each bind so that recycled views forward the task of their
        // current item.
        itemView.setOnClickListener { listener.onTaskClick(taskItem.task) }
    }
}
