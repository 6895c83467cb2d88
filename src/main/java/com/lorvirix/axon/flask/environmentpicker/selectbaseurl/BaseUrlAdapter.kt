/*
 * Feeds a list of BaseUrl items to a RecyclerView, inflating base_url_list_item rows and giving
 * each holder its item and the shared click callback.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.BaseUrl

class BaseUrlAdapter(val items: List<BaseUrl>, val listener: (BaseUrl) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount() = items.count()

    /**
     * The cast holds because onCreateViewHolder only ever creates BaseUrlViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as BaseUrlViewHolder).bind(items[position], listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
            = BaseUrlViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.base_url_list_item, parent, false))
}
