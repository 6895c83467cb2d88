/*
 * Shows Consent rows with their title and signed date, with optional checkboxes for choosing
 * several documents. Selection is stored by adapter position in a SparseBooleanArray that holds
 * only selected positions, each mapped to true. Hiding the checkboxes clears every selection.
 * getSelectedDocumentUris maps the stored positions back to URIs in ascending position order.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.net.Uri
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Consent

class SignedConsentsAdapter(private val consentUriList: List<Consent>) :
    RecyclerView.Adapter<SignedConsentsAdapter.ConsentHolder>() {
    private var showCheckboxes = false

    // key: position, value: selection state (true if selected)
    private val selectedDocuments = SparseBooleanArray()

    /**
     * Throws IndexOutOfBoundsException for a position outside the list.
     */
    fun getDocumentUriAtPosition(position: Int) = consentUriList[position].uri

    override fun getItemCount(): Int {
        return consentUriList.size
    }

    fun toggleCheckboxes(show: Boolean) {
        showCheckboxes = show
        // Hiding the checkboxes discards the selection, so showing them again starts with nothing
        // checked.
        if (!show) {
            selectedDocuments.clear()
        }
        // Rebinds every row so each checkbox picks up the new visibility.
        notifyDataSetChanged()
    }

    fun getSelectedDocumentUris(): List<Uri> {
        val selectedDocumentUris = mutableListOf<Uri>()
        // Unselecting deletes the entry instead of storing false, so every stored key is a
        // selected position and the array size equals the selection count.
        for (i in 0 until selectedDocumentCount) {
            val doc = consentUriList[selectedDocuments.keyAt(i)]
            selectedDocumentUris.add(doc.uri)
        }
        return selectedDocumentUris
    }

    private val selectedDocumentCount: Int
        get() = selectedDocuments.size()

    fun areCheckboxesVisible() = showCheckboxes

    override fun onBindViewHolder(consentHolder: ConsentHolder, position: Int) {
        val currentConsent = consentUriList[position]
        consentHolder.consentTitle.text = currentConsent.name
        consentHolder.consentDate.text = currentConsent.signedDate
        consentHolder.consentCheckbox.visibility =
            if (showCheckboxes) View.VISIBLE else View.GONE
        // Removes the old listener first; otherwise setting isChecked on a recycled holder would
        // fire it and toggle the selection for this row.
        consentHolder.consentCheckbox.setOnCheckedChangeListener(null)
        // Missing keys read as false, so rows never selected bind unchecked.
        consentHolder.consentCheckbox.isChecked = selectedDocuments[consentHolder.adapterPosition]
        // The checked flag is ignored: a selected position is removed and an unselected one is
        // added, so selection follows each click.
        consentHolder.consentCheckbox.setOnCheckedChangeListener { _, _ ->
            if (selectedDocuments[consentHolder.adapterPosition, false]) {
                selectedDocuments.delete(consentHolder.adapterPosition)
            } else {
                selectedDocuments.put(consentHolder.adapterPosition, true)
            }
        }
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ConsentHolder {
        val v = LayoutInflater.from(viewGroup.context)
            .inflate(R.layout.signed_consent_row_layout, viewGroup, false)

        return ConsentHolder(v)
    }

    /**
     * Looks up the three row views once per holder so binding does not search the layout again.
     */
    class ConsentHolder(v: View) : RecyclerView.ViewHolder(v) {
        val consentTitle: TextView
        val consentDate: TextView
        val consentCheckbox: CheckBox

        init {
            consentTitle = itemView.findViewById(R.id.consent_title)
            consentDate = itemView.findViewById(R.id.consent_date)
            consentCheckbox = itemView.findViewById(R.id.consent_checkbox)
        }
    }
}
