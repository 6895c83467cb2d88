/*
 * Shows a fixed list of ProfileRow values in a RecyclerView using two row layouts. getItemViewType
 * marks a row as type 0 when it has no onClick and as type 1 otherwise. onCreateViewHolder
 * inflates the matching holder for that type. onBindViewHolder hands the row to the holder's bind.
 * The list is taken once at construction, and the adapter issues no change notifications.
 */
package com.lorvirix.axon.flask.ui.profile

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R

class ProfileAdapter(val data: List<ProfileRow>) :
    RecyclerView.Adapter<ProfileAdapter.ProfileViewHolder>() {
    override fun getItemCount() = data.size
    // Rows without a click action are shown as plain text rows (type 0)
    override fun getItemViewType(position: Int) =
        if (data[position].onClick == null) 0 else 1

    override fun onBindViewHolder(vh: ProfileViewHolder, position: Int) {
        vh.bind(data[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProfileViewHolder {
        // Type 0 maps to the text layout, and any other value maps to the action layout. For
        // example, a row whose onClick is null gets type 0 and is bound by
        // ProfileTextRowViewHolder.
        return if (viewType == 0) {
            ProfileTextRowViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.fragment_profile_text_item, parent, false)
            )
        } else ProfileActionRowViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.fragment_profile_action_item, parent, false)
        )
    }

    /**
     * A shared base lets onBindViewHolder call bind without knowing which layout the holder uses.
     */
    abstract class ProfileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        abstract fun bind(profileRow: ProfileRow)
    }

    class ProfileTextRowViewHolder(view: View) : ProfileViewHolder(view) {
        val label: TextView = view.findViewById(R.id.field_label)
        val value: TextView = view.findViewById(R.id.field_value)
        override fun bind(profileRow: ProfileRow) {
            label.text = profileRow.label
            value.text = profileRow.description
        }
    }

    class ProfileActionRowViewHolder(view: View) : ProfileViewHolder(view) {
        val label: TextView = view.findViewById(R.id.action_title)
        val description: TextView = view.findViewById(R.id.action_description)
        val image: AppCompatImageView = view.findViewById<AppCompatImageView>(R.id.action_img)
        override fun bind(profileRow: ProfileRow) {
            image.setImageResource(profileRow.imgRes)
            label.text = profileRow.label
            // A null or empty description hides the view. The else branch must set VISIBLE
            // explicitly, because a recycled holder may still be GONE from an earlier row.
            if (profileRow.description.isNullOrEmpty()) {
                description.visibility = View.GONE
            } else {
                description.text = profileRow.description
                description.visibility = View.VISIBLE
            }
            // The listener is replaced on every bind, so a recycled view runs the current row's
            // action. If onClick is null, `?.` makes the tap do nothing.
            itemView.setOnClickListener {
                profileRow.onClick?.invoke()
            }
        }
    }
}
