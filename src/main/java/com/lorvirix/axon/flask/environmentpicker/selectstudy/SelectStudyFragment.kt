/*
 * Shows one organization's studies in a list the user can filter, and passes the tapped study to
 * activityViewModel.studySelected. newInstance stores the base URL, client key and organization in
 * the arguments. setupViewModel reads them back, builds a CortexService from the URL and key, and
 * creates the view model with that service. Each resume starts a new study request, sets up the
 * list and filter field, and observes studiesFiltered so that each new list reaches the adapter.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.afterTextChanged
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.network.RetrofitFactory

class SelectStudyFragment : BaseFragment<SelectStudyViewModel>(){

    /**
     * These stay empty until setupViewModel copies them from the arguments. A missing key also
     * leaves the empty default.
     */
    var organization = ""
    var baseUrl = ""
    var clientKey = ""

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.select_study_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()
        val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
        // A new request runs on every resume, so coming back to this screen reloads the list from
        // the service.
        viewModel.getStudies(organization)

        // A new adapter is made on each resume and replaces the list's adapter, so the observer
        // below must be bound to this same instance.
        val adapter = StudyAdapter { study ->
            activityViewModel.studySelected(study)
        }
        with(requireView().findViewById<RecyclerView>(R.id.studyListView)) {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(context)
            addItemDecoration(dividerItemDecoration)
            this.adapter = adapter
        }
        // Each text change filters the studies already loaded. The result reaches the adapter
        // through studiesFiltered, not directly.
        requireView().findViewById<EditText>(R.id.filter).afterTextChanged { viewModel.filter(it) }
        // The observer of the previous resume is removed first, so observers do not pile up.
        viewModel.studiesFiltered.removeObservers(this)
        viewModel.studiesFiltered.observe(this, StudiesObserver(adapter))
    }

    override fun showLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loading).show()
    }

    override fun hideLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
    }

    override fun setupViewModel(): SelectStudyViewModel {
        // The fields must be filled before the service is built below, because that call reads
        // baseUrl and clientKey.
        arguments?.let {
            baseUrl = it.getString(BASE_URL_KEY, "")
            clientKey = it.getString(CLIENT_KEY, "")
            organization = it.getString(ORGANIZATION_KEY, "")
        }
        val resourceProvider = ResourceProvider(requireContext())
        val cortexService = RetrofitFactory.cortexService(baseUrl = baseUrl, clientKey = clientKey)
        return ViewModelProviders.of(this, SelectStudyViewModelFactory(resourceProvider, cortexService))
            .get(SelectStudyViewModel::class.java)
    }

    companion object {
        const val BASE_URL_KEY = "BASE_URL_KEY"
        const val CLIENT_KEY = "CLIENT_KEY"
        const val ORGANIZATION_KEY = "ORGANIZATION_KEY"

        @JvmStatic
        fun newInstance(
            baseUrl: String,
            clientKey: String,
            organization: String
        ): SelectStudyFragment {
            // setupViewModel reads these values back under the same three keys.
            val args = Bundle()
            args.putString(BASE_URL_KEY, baseUrl)
            args.putString(CLIENT_KEY, clientKey)
            args.putString(ORGANIZATION_KEY, organization)

            return SelectStudyFragment().apply {
                arguments = args
            }
        }
    }
}
