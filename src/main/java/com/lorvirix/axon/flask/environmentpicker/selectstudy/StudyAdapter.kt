/*
 * Feeds a RecyclerView with rows inflated from study_list_item, one StudyViewHolder per row, and
 * passes each row's Study and the constructor's click callback to that holder on binding.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.model.Study

class StudyAdapter(val listener: (Study)->Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var items: List<Study> = listOf()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.study_list_item, parent, false)
        return StudyViewHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as StudyViewHolder).bind(items[position], listener)
    }

    override fun getItemCount(): Int = items.size

    fun setStudies(studies: List<Study>) {
        // Stores a new list sorted by cName, so row positions follow name order, not input order.
        items = studies.sortedBy { it.cName }
    }
}
