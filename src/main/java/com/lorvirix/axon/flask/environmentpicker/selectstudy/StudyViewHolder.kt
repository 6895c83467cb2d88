/*
 * Fills one study row by showing the Study's cName in the R.id.study text view and making a tap
 * anywhere on the row call the given callback with that Study.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.model.Study

class StudyViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(study: Study, listener: (Study)->Unit) {
        val nameTextView = itemView.findViewById<TextView>(R.id.study)
        nameTextView.text = study.cName

        itemView.setOnClickListener {
            listener(study)
        }
    }
}
