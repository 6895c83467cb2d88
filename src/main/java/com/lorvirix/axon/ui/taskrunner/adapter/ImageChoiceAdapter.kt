/*
 * Shows image and label pairs and tracks one selection by its label string in selectedValue.
 * Binding compares each pair's label with selectedValue: the match gets the selected text color
 * and an unfiltered drawable, and every other pair gets the default color and a grayscale filter.
 * Tapping an unselected image updates selectedValue, notifies the listener and rebinds all rows,
 * so the old selection turns gray again.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R

/**
 * Adapter for the [RecyclerView][androidx.recyclerview.widget.RecyclerView] that
 * displays image choices with their values; unselected choices are shown desaturated.
 */
class ImageChoiceAdapter (
    private val isVerticalView: Boolean,
    private val imageChoices: List<Pair<Drawable, String>>,
    private var selectedValue: String?,
    private val selectedChoiceColor: Int,
    private val defaultChoiceColor: Int,
    private val onImageChoiceClickListener: OnImageChoiceClickListener,
) : RecyclerView.Adapter<ImageChoiceAdapter.ViewHolder>() {

    /**
     * A saturation of 0 turns colors to grayscale, and this one filter instance is shared by every
     * unselected drawable.
     */
    private val zeroSaturationFilter = ColorMatrixColorFilter(ColorMatrix().apply {
        setSaturation(0f)
    })

    interface OnImageChoiceClickListener {
        fun onImageChoiceChange(value: String)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageChoice: ImageView = itemView.findViewById(R.id.imageChoice)
        private val imageChoiceValue: TextView = itemView.findViewById(R.id.imageChoiceValue)

        fun bind(choice: Pair<Drawable, String>) {
            imageChoiceValue.text = choice.second
            imageChoice.setImageDrawable(choice.first)

            // Matching is by label string, so any choices with equal labels are highlighted
            // together, and a null selection highlights none.
            if (selectedValue != null && selectedValue == choice.second) {
                imageChoiceValue.setTextColor(selectedChoiceColor)
                // The filter lives on the Drawable from the list, not on the ImageView, so it must
                // be cleared explicitly here or an earlier gray state would remain.
                choice.first.clearColorFilter()
            } else {
                imageChoiceValue.setTextColor(defaultChoiceColor)
                choice.first.colorFilter = zeroSaturationFilter
            }

            imageChoice.setOnClickListener {
                // Tapping the choice that is already selected sends no callback and does no
                // refresh.
                if (choice.second != selectedValue) {
                    selectedValue = choice.second
                    onImageChoiceClickListener.onImageChoiceChange(choice.second)
                    // A full refresh is needed because the previously selected row must also be
                    // rebound so it loses its highlight.
                    notifyDataSetChanged()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // viewType is ignored, so every row uses the same layout, chosen by the orientation flag.
        val layoutRes = if (isVerticalView) {
            R.layout.image_choice_item_vertical_layout
        } else {
            R.layout.image_choice_item_layout
        }
        val view = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return imageChoices.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(imageChoices[position])
    }
}
