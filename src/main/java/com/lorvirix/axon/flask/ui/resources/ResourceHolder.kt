/*
 * Binds one ResourceRow into a list item: it fills the title, description and image, and sends a
 * tap anywhere on the item to the row's callback along with the row's resource.
 */
package com.lorvirix.axon.flask.ui.resources

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.media.R
import androidx.recyclerview.widget.RecyclerView

class ResourceHolder(view: View) : RecyclerView.ViewHolder(view) {

    private val title = itemView.findViewById<TextView>(R.id.title)
    private val description = itemView.findViewById<TextView>(com.lorvirix.novonordisk.ex6018_4758.R.id.description)
    private val img = itemView.findViewById<ImageView>(com.lorvirix.axon.flask.R.id.img)

    fun bind(resourceRow: ResourceRow) {
        title.text = resourceRow.title

        // A null or empty description is hidden with GONE so it leaves no gap, and VISIBLE is set
        // again because a recycled holder may still be hidden.
        if (resourceRow.description.isNullOrEmpty()) {
            description.visibility = View.GONE
        } else {
            description.visibility = View.VISIBLE
            description.text = resourceRow.description
        }

        itemView.setOnClickListener { resourceRow.onTap(resourceRow.resource) }
        img.setImageResource(resourceRow.imgRes)
    }
}
