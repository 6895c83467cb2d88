/*
 * Binds a section subheader by formatting the category's subtitle resource with a count of days
 * left. WEEKLY counts the days left in the current week, and every other category counts the days
 * left in the current month.
 */
package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskItem
import com.lorvirix.axon.flask.timewindow.TaskItemCategory
import java.util.Calendar

/**
 * Class for rendering sub title for different time window tasks:
 * for example subtitle for monthly tasks tells how many days are left in the month
 *
 * */

class SubTitleViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val subHeaderTextView: TextView = itemView.findViewById(R.id.subHeaderTextView)

    private fun getDaysInMonthLeft(): Int {
        val currentDay = Calendar.getInstance()
        val currentDate = currentDay.get(Calendar.DAY_OF_MONTH)
        // Counts the days after today in this month: day 12 of a 30-day month gives 18, and the
        // last day gives 0.
        return currentDay.getActualMaximum(Calendar.DAY_OF_MONTH) - currentDate

    }

    private fun getDaysInWeekLeft(): Int {
        // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so this gives 7 on Sunday, 4 on
        // Wednesday and 1 on Saturday.
        return DAY_IN_WEEK - Calendar.getInstance().get(Calendar.DAY_OF_WEEK)
    }

    override fun bind(taskItem: TaskItem) {
        val daysLeft = if (taskItem.category == TaskItemCategory.WEEKLY) {
            getDaysInWeekLeft()
        } else {
            getDaysInMonthLeft()
        }

        taskItem.category?.subtitle?.let { subtitle ->
            val subHeaderString = localizationUtils.getLocalizedString(context, subtitle, daysLeft)
            subHeaderTextView.text = subHeaderString
        }

    }
    companion object {
        const val DAY_IN_WEEK = 8
    }
}
