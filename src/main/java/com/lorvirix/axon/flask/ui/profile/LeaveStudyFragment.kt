/*
 * Shows a static screen whose header, description and done-button texts come from a
 * LocalizationUtils instance resolved through Koin. onCreateView inflates the layout, then
 * onViewCreated fills the three texts and wires the button. Tapping the button finishes the host
 * activity.
 */
package com.lorvirix.axon.flask.ui.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.utils.LocalizationUtils
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin

class LeaveStudyFragment : Fragment() {
    /**
     * Resolved from Koin on first access. The shown code reads it only in onViewCreated, on the
     * main thread, so the lazy value uses no locking.
     */
    private val localizationUtils by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<LocalizationUtils>() }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_leave_study, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.header).text =
            localizationUtils.getLocalizedString(requireContext(), R.string.leave_study_final_header)
        view.findViewById<TextView>(R.id.description).text =
            localizationUtils.getLocalizedString(requireContext(), R.string.leave_study_final_statement)
        view.findViewById<Button>(R.id.doneButton).text =
            localizationUtils.getLocalizedString(requireContext(), R.string.fragment_profile_leave_done)

        view.findViewById<Button>(R.id.doneButton).setOnClickListener {
            // This closes the whole host activity, not just this fragment. requireActivity throws
            // if the fragment is no longer attached.
            requireActivity().finish()
        }
    }

}
