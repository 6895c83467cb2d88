/*
 * addTo attaches at most one helper to a RecyclerView and keeps it as a tag on that view. Its
 * attach listener puts one shared click listener on each row as the row attaches. That listener
 * looks up the row's adapter position at tap time. Taps before setOnItemClickListener is called
 * are dropped.
 */
package com.lorvirix.axon.utils

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R

/**
 * Reports taps on the rows of a RecyclerView: each attached row gets a click listener that hands
 * the row's adapter position to the [OnItemClickListener].
 */
class ItemClickHelper private constructor(private val recyclerView: RecyclerView) {

    interface OnItemClickListener {
        fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View)
    }

    private var onItemClickListener: OnItemClickListener? = null

    /**
     * The position is read at tap time, not at bind time, so it follows moved rows. NO_POSITION,
     * for a row that no longer has an adapter position, is ignored.
     */
    private val onClickListener = View.OnClickListener { v ->
        val position = recyclerView.getChildViewHolder(v).adapterPosition
        if (position != RecyclerView.NO_POSITION) {
            onItemClickListener?.onItemClicked(recyclerView, position, v)
        }
    }

    private val attachListener = object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            // Replaces any click listener the row already had.
            view.setOnClickListener(onClickListener)
        }

        override fun onChildViewDetachedFromWindow(view: View) {
        }
    }

    init {
        // The tag is set during construction, so a later addTo call finds this helper instead of
        // creating another.
        recyclerView.setTag(R.id.md_item_click_helper, this)
        recyclerView.addOnChildAttachStateChangeListener(attachListener)
    }

    /**
     * Replaces any earlier listener and returns the helper so calls can chain after addTo.
     */
    fun setOnItemClickListener(listener: OnItemClickListener): ItemClickHelper {
        onItemClickListener = listener
        return this
    }

    companion object {
        /**
         * One helper per RecyclerView: a second call returns the one already attached.
         */
        fun addTo(recyclerView: RecyclerView): ItemClickHelper =
            recyclerView.getTag(R.id.md_item_click_helper) as? ItemClickHelper ?: ItemClickHelper(recyclerView)
    }
}
