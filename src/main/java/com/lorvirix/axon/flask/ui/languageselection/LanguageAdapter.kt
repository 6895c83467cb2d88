/*
 * Lists language codes as selectable rows, each labelled with the language's name in the selected
 * locale (or the default one) and in its own locale. The selection state is kept in adapter fields
 * that every view holder shares. The current locale's row stays checked until a row is clicked,
 * and after that only the clicked row is checked. A click sends the code to the listener, stores
 * the clicked position and rebinds all rows so the checkmarks update.
 */
package com.lorvirix.axon.flask.ui.languageselection

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.toLocale

class LanguageAdapter(
    private val languages: List<String>,
    private val currentLocaleSelected: String?,
    private val localeChangeListener: (String) -> Unit
) : RecyclerView.Adapter<LanguageAdapter.LanguageViewHolder>() {

    /**
     * Stays -1 until a row is clicked; while it is -1, the current locale's row gets the
     * checkmark.
     */
    var selectedPosition = -1
    /**
     * Rewritten on each bind and read only within that same bind, so it says nothing about other
     * rows.
     */
    var initialPosition = -1
    var savedInitialPosition = -1

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: LanguageViewHolder, position: Int) {
        return holder.bind(languages[position], localeChangeListener, position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LanguageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.language_item_row, parent, false)
        return LanguageViewHolder(view)
    }

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val languageNameInCurrentLocale: TextView = view.findViewById(R.id.languageInDefaultLocale)
        val languageNameInNativeLocale: TextView = view.findViewById(R.id.language)
        val checkMarkView: ImageView = view.findViewById(R.id.checkmark)

        @SuppressLint("DefaultLocale")
        fun bind(languageCode: String, changeListener: (String) -> Unit, position: Int) {
            val locale = languageCode.toLocale()
            // Names the language in the selected locale when one is given, else in the default
            // display locale.
            languageNameInCurrentLocale.text = currentLocaleSelected?.let {
                locale.getDisplayName(currentLocaleSelected.toLocale()).capitalize()
            } ?: run {
                locale.displayName.capitalize()
            }

            languageNameInNativeLocale.text = locale.getDisplayName(locale).capitalize()

            // The current locale's row is pre-checked until a row is clicked
            initialPosition = if (currentLocaleSelected != null && languageCode == currentLocaleSelected && selectedPosition == -1) {
                // E.g. with the current locale at row 2: before any click, row 2 gets 2 and is
                // checked; after clicking row 4, row 2 gets -1 and only row 4 is checked.
                position.also {
                    savedInitialPosition = position
                }
            } else {
                -1
            }
            // A row is checked when it is the clicked position, or when it is the current
            // locale's row and no row has been clicked yet.
            if (position == selectedPosition || initialPosition != -1) {
                checkMarkView.visibility = View.VISIBLE
            } else {
                checkMarkView.visibility = View.GONE
            }
            itemView.setOnClickListener {
                changeListener(languageCode)
                // Read at click time, so it is the holder's current position, not the one captured
                // when it was bound.
                selectedPosition = adapterPosition
                // Rebinding every row hides the previous checkmark; selectedPosition is
                // already set by then, so only the clicked row stays checked.
                notifyDataSetChanged()
            }
        }
    }
}
