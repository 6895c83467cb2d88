/*
 * Fills one list row with a BaseUrl's name, and tapping anywhere on the row passes that same
 * BaseUrl to the callback.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.BaseUrl

class BaseUrlViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    fun bind(baseUrl: BaseUrl, listener: (BaseUrl) -> Unit) = with(itemView) {
        findViewById<TextView>(R.id.base_url).text = baseUrl.name
        setOnClickListener { listener(baseUrl) }
    }
}
