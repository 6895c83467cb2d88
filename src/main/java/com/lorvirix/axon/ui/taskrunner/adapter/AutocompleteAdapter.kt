/*
 * Shows a list of text choices in rows inflated from a single layout, each drawn in one fixed text
 * color. The list can be swapped out with updateList. A tap on a row's text goes to the supplied
 * listener along with that row's current adapter position, so the caller can look up the tapped
 * string in the list it last supplied.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R

/**
 * Adapter for the [RecyclerView][androidx.recyclerview.widget.RecyclerView] that
 * displays autocomplete choices and reports clicks on them.
 */
class AutocompleteAdapter(
    val context: Context,
    private var choiceList: MutableList<String>,
    private val textColor: Int,
    val autocompleteAdapterClickListener: AutocompleteAdapterClickListener
) : RecyclerView.Adapter<AutocompleteAdapter.ChoiceHolder>() {
    
    override fun getItemCount(): Int {
        return choiceList.size
    }

    /**
     * Keeps a reference to the caller's list instead of copying it, then rebinds every row,
     * because no per-item change information is available.
     */
    fun updateList(newList: MutableList<String>) {
        choiceList = newList
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: ChoiceHolder, position: Int) {
        val autoCompleteItemValue = choiceList[position]
        holder.autocompleteChoice.text = autoCompleteItemValue
        // The color is set on every bind because recycled holders may come from any row.
        holder.autocompleteChoice.setTextColor(textColor)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.autocomplete_step_layout_row, parent, false)
        return ChoiceHolder(view)
    }

    fun interface AutocompleteAdapterClickListener {
        fun onClick(v: View?, position: Int)
    }

    inner class ChoiceHolder(view: View) : RecyclerView.ViewHolder(view) {

        var autocompleteChoice: TextView = view.findViewById(R.id.autocomplete_choice)

        init {
            // The listener is attached once per holder, and the position is read at tap time, so a
            // recycled holder reports the row it currently shows.
            autocompleteChoice.setOnClickListener { v ->
                autocompleteAdapterClickListener.onClick(v, adapterPosition)
            }
        }
    }
}
