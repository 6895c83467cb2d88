/*
 * Binds a fixed list of resource rows to RecyclerView holders inflated from item_resource.
 */
package com.lorvirix.axon.flask.ui.resources

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R

/**
 * One ResourceHolder row per ResourceRow, in list order.
 */
class ResourcesAdapter(private val rows: List<ResourceRow>) : RecyclerView.Adapter<ResourceHolder>() {

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; parent still supplies
     * the layout params.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResourceHolder =
        ResourceHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_resource, parent, false))

    override fun onBindViewHolder(holder: ResourceHolder, position: Int) = holder.bind(rows[position])

    override fun getItemCount(): Int = rows.size
}
