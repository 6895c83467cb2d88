/*
 * Shows a site's investigator, name, number, addresses and phone contacts under a heading
 * localized to the patient's preferred locale. onViewCreated first installs the layout's toolbar
 * as the activity's action bar, with an up arrow and no title. It then sets the heading and
 * observes the view model's siteInfo, so displaySiteInfo rewrites the text fields on each emitted
 * Site. The view model comes from sharedViewModel, so its state is shared with other fragments of
 * the same activity.
 */
package com.lorvirix.axon.flask.ui.resources

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.Site
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class SiteInfoFragment : Fragment(R.layout.fragment_site_info) {
    private val viewModel by sharedViewModel<ResourcesViewModel>()
    private val preferences by inject<PatientAppPreferences>()

    /**
     * Views are looked up with safe calls, so an emission arriving while no view exists changes
     * nothing.
     */
    private fun displaySiteInfo(siteInfo: Site) {
        val principalInvestigatorView = view?.findViewById<TextView?>(R.id.site_principal_investigator_name)
        val siteNameView = view?.findViewById<TextView?>(R.id.site_name)
        val siteNumberView = view?.findViewById<TextView?>(R.id.site_number)
        val siteAddressView = view?.findViewById<TextView?>(R.id.site_address)
        val sitePhoneView = view?.findViewById<TextView?>(R.id.site_phone_number)

        principalInvestigatorView?.text = siteInfo.investigatorName

        siteNameView?.text = siteInfo.name
        // A null site number is passed as an empty string into the formatted resource.
        siteNumberView?.text = getString(R.string.fragment_resources_site_number, siteInfo.number ?: "")
        // Each address line gets its own text line, and an empty list leaves the field blank.
        siteAddressView?.text = siteInfo.addresses.map { address -> address.line }.joinToString("\n")
        sitePhoneView?.text = siteInfo.contacts.map { contact -> contact.contact }.joinToString("\n")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The cast throws if the host activity is not an AppCompatActivity.
        val activity = (activity as AppCompatActivity)
        activity.setSupportActionBar(view.findViewById<Toolbar>(R.id.toolbar))
        val activitySupportActionBar = activity.supportActionBar
        activitySupportActionBar?.setDisplayHomeAsUpEnabled(true)
        activitySupportActionBar?.setDisplayShowTitleEnabled(false)

        val siteTitleView = requireView().findViewById<TextView>(R.id.siteTitle)
        siteTitleView.text = requireActivity().getLocalizedString(preferences.preferredLocale, R.string.fragment_resources_site_info)

        observe(viewModel.siteInfo, ::displaySiteInfo)
    }
}
