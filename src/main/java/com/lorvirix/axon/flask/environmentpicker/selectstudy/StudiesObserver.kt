/*
 * Hands each non-null study list to the adapter, then tells the adapter that its whole data set
 * changed.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import androidx.lifecycle.Observer
import com.lorvirix.axon.flask.environmentpicker.model.Study

internal class StudiesObserver (private val studyAdapter: StudyAdapter) : Observer<List<Study>> {
    override fun onChanged(studies: List<Study>?) {
        studies?.let { studyAdapter.setStudies(studies).also { studyAdapter.notifyDataSetChanged() } }
    }
}
