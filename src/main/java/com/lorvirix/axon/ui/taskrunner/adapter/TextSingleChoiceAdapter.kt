/*
 * Shows text choices as radio-button rows and keeps at most one selected position. selectItem
 * replaces the stored position and rebinds every row, onBindViewHolder draws each row from it, and
 * getSelectedValueAsResult returns the chosen value.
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
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.model.MDChoice

class TextSingleChoiceAdapter(
    private val context: Context,
    private val choiceList: List<MDChoice<String>>
) : RecyclerView.Adapter<TextSingleChoiceAdapter.Companion.ChoiceHolder>() {

    /**
     * selectItem clears before putting, so this holds at most one key, mapped to true.
     */
    private val selectedItem: SparseBooleanArray = SparseBooleanArray()

    override fun getItemCount(): Int = choiceList.size

    /**
     * keyAt(0) is the only stored position; with nothing selected the result is null.
     */
    fun getSelectedValueAsResult(): String? = if (selectedItem.size() > 0) choiceList[selectedItem.keyAt(0)].value else null

    fun selectItem(position: Int) {
        selectedItem.clear()
        selectedItem.put(position, true)
        // A full rebind is needed because the previously selected row, whose position is not kept,
        // must redraw unchecked.
        this.notifyDataSetChanged()
    }

    companion object {
        class ChoiceHolder(view: View) : RecyclerView.ViewHolder(view) {
            var radiobutton: AppCompatRadioButton = view.findViewById<AppCompatRadioButton>(R.id.choice_radiobutton).apply {
                // Not clickable, so the button cannot check itself; its state is set only when the
                // row is bound.
                isClickable = false
            }
            var description: TextView = view.findViewById(R.id.choice_description)
        }
    }

    /**
     * Suppresses the lint warning for supportButtonTintList, a restricted AppCompat API.
     */
    @SuppressLint("RestrictedApi")
    override fun onBindViewHolder(vh: ChoiceHolder, position: Int) {
        val item = choiceList[position]
        val isSelected = selectedItem.get(position, false)
        vh.radiobutton.text = item.text

        // Selected rows get darker text and a violet_blue button tint, others lighter text and a
        // dusk tint; both branches set the text colors because holders are reused across rows.
        val buttonColors = if (isSelected) {
            vh.radiobutton.setTextColor(context.getColor(R.color.midnight_blue))
            vh.description.setTextColor(context.getColor(R.color.dusk))
            ColorStateList(
                arrayOf(
                    intArrayOf(
                        android.R.attr.state_enabled
                    )
                ), intArrayOf(ContextCompat.getColor(context, R.color.violet_blue))
            )
        } else {
            vh.radiobutton.setHighlightColor(context.getColor(R.color.dusk))
            vh.radiobutton.setTextColor(context.getColor(R.color.deep_lilac))
            vh.description.setTextColor(context.getColor(R.color.pale_purple))
            ColorStateList(
                arrayOf(
                    intArrayOf(
                        android.R.attr.state_enabled
                    )
                ), intArrayOf(ContextCompat.getColor(context, R.color.dusk))
            )
        }
        vh.radiobutton.supportButtonTintList = buttonColors

        // A null or empty detailText hides the description with GONE so it takes no space.
        if (item.detailText.isNullOrEmpty().not()) {
            vh.description.visibility = View.VISIBLE
            vh.description.text = item.detailText
        } else {
            vh.description.visibility = View.GONE
        }
        vh.radiobutton.isChecked = isSelected
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChoiceHolder = ChoiceHolder(
        LayoutInflater.from(context).inflate(
            R.layout.text_choice_row_single_layout,
            parent,
            false
        )
    )
}
