/*
 * Shows text choices as checkbox rows where several can be chosen, unless an exclusive choice is
 * picked. toggleSelection updates a SparseBooleanArray keyed by adapter position and asks
 * RecyclerView to rebind rows, and onBindViewHolder reads the same array to draw each row. The
 * selection is read back as a list of values or as one colon-joined string.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.ColorStateList
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.model.MDChoice

class TextMultipleChoiceAdapter(
    private val context: Context,
    private val choiceList: List<MDChoice<String>>
) : RecyclerView.Adapter<TextMultipleChoiceAdapter.Companion.ChoiceHolder>() {

    /**
     * Holds only selected positions, since deselecting deletes the key, so size() is the selected
     * count and keyAt walks positions in ascending order.
     */
    private val selectedItems: SparseBooleanArray = SparseBooleanArray()
    /**
     * True while the one selected item is exclusive, which tells toggleSelection to clear it
     * before a normal choice is added.
     */
    private var exclusiveSelected: Boolean = false

    companion object {
        class ChoiceHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            var checkbox: AppCompatCheckBox = itemView.findViewById<AppCompatCheckBox>(R.id.choice_checkbox).apply {
                // Not clickable, so the box never flips itself; its check mark is set only in
                // onBindViewHolder.
                isClickable = false
            }
            var description: TextView = itemView.findViewById(R.id.choice_description)
        }
    }

    override fun getItemCount(): Int = choiceList.size

    fun getSelectedItemCount(): Int = selectedItems.size()

    /**
     * Values come out in list order because keyAt returns keys sorted ascending.
     */
    fun getSelectedValues(): List<String> = (0 until getSelectedItemCount()).map {
        choiceList[selectedItems.keyAt(it)].value
    }

    /**
     * Each value is followed by a colon and the last character is then deleted, so positions 0 and
     * 2 holding "a" and "c" give "a:c"; with nothing selected the result is null.
     */
    fun getSelectedValuesAsResult(): String? = if (getSelectedItemCount() > 0) {
        StringBuilder().apply {
            (0 until getSelectedItemCount()).forEach {
                append(choiceList[selectedItems.keyAt(it)].value)
                append(":")
            }
        }.let { it.deleteCharAt(it.length - 1) }.toString()
    } else {
        null
    }


    private fun clearSelections() {
        selectedItems.clear()
        // Every row is rebound so rows whose selection was just dropped redraw unchecked.
        this.notifyDataSetChanged()
    }

    fun toggleSelection(pos: Int) {
        when {
            // Tapping a selected row deselects it; for an exclusive item the flag is cleared too,
            // so later normal picks don't wipe the list.
            selectedItems.get(pos, false) -> {
                if (choiceList[pos].isExclusive) exclusiveSelected = false
                selectedItems.delete(pos)
            }
            // An exclusive pick removes all other selections first, leaving it as the only one.
            choiceList[pos].isExclusive -> {
                if (itemCount > 0) {
                    clearSelections()
                }
                exclusiveSelected = true
                selectedItems.put(pos, true)
            }
            else -> {
                // A normal pick after an exclusive one drops the exclusive one, while normal picks
                // accumulate.
                if (exclusiveSelected) {
                    clearSelections()
                    exclusiveSelected = false
                }
                selectedItems.put(pos, true)
            }
        }
        this.notifyItemChanged(pos)
    }


    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(vh: ChoiceHolder, position: Int) {
        val item = choiceList[position]
        val isSelected = selectedItems.get(position, false)
        vh.checkbox.text = item.text

        val buttonColors = if (isSelected) {
            vh.checkbox.setTextColor(context.getColor(R.color.midnight_blue))
            vh.description.setTextColor(context.getColor(R.color.dusk))
            ColorStateList(
                arrayOf(
                    intArrayOf(
                        android.R.attr.state_enabled
                    )
                ), intArrayOf(ContextCompat.getColor(context, R.color.violet_blue))
            )
        } else {
            vh.checkbox.setTextColor(context.getColor(R.color.deep_lilac))
            vh.description.setTextColor(context.getColor(R.color.pale_purple))
            ColorStateList(
                arrayOf(
                    intArrayOf(
                        android.R.attr.state_enabled
                    )
                ), intArrayOf(ContextCompat.getColor(context, R.color.dusk))
            )
        }
        vh.checkbox.supportButtonTintList = buttonColors

        // A null or empty detailText hides the description with GONE so it takes no space in the
        // row.
        if (!item.detailText.isNullOrEmpty()) {
            vh.description.visibility = View.VISIBLE
            vh.description.text = item.detailText
        } else {
            vh.description.visibility = View.GONE
        }
        vh.checkbox.isChecked = isSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.text_choice_row_multiple_layout, parent, false)
        return ChoiceHolder(view)
    }
}
