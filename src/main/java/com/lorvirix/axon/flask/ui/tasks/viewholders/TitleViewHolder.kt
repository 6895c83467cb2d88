package com.lorvirix.axon.flask.ui.tasks.viewholders

import android.view.View
import android.widget.TextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.timewindow.TaskItem

/**
 * Class  [TitleViewHolder] is used to show title view for different type of tasks for example
 *
 * * DAILY will be shown for tasks which are present in DAILY category
 * * MONTHLY will be shown for tasks which are present in MONTHLY category
 *
 *  * WEEKLY will be shown for tasks which are present in WEEKLY category
 * */

class TitleViewHolder(itemView: View) : BaseViewHolder(itemView) {

    private val headerTextView: TextView = itemView.findViewById(R.id.headerTextView)
    override fun bind(taskItem: TaskItem) {
        // The category title is a string resource id; with no category or title the header keeps
        // its previous text.
        taskItem.category?.title?.let {
            headerTextView.text = localizationUtils.getLocalizedString(context, it)
        }

    }
}
