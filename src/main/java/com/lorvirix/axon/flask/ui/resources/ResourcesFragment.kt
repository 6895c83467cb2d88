/*
 * Shows the study's resources in a pull-to-refresh list, or an empty-state layout when there are
 * none. The view model comes from Koin's activity-scoped sharedViewModel. The fragment subscribes
 * to that view model's events in onViewCreated. A pull calls fetchStudyResources, and the success
 * or failure event then updates the list or shows a toast. Progress and navigation events are
 * passed to the navigator.
 */
package com.lorvirix.axon.flask.ui.resources

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ResourcesFragment : Fragment(R.layout.fragment_resources), SwipeRefreshLayout.OnRefreshListener {

    private val viewModel: ResourcesViewModel by sharedViewModel()

    /**
     * These getters look the view up on every access through requireView, so they throw if read
     * before onViewCreated or after the view is destroyed.
     */
    private val swipeLayout get() = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
    private val emptyListLayout get() = requireView().findViewById<View>(R.id.emptyListLayout)

    private fun onResourcesDownloadFailed(message: String) {
        showToast(message)
        swipeLayout.isRefreshing = false
    }

    private fun onResourcesDownloaded(resources: List<ResourceRow>) {
        if (resources.isNotEmpty()) {
            // Each success sets a fresh layout manager and adapter, replacing the previous list
            // instead of updating it.
            view?.findViewById<RecyclerView>(R.id.recycler_view)?.let { recyclerView ->
                recyclerView.layoutManager = LinearLayoutManager(activity)
                recyclerView.adapter = ResourcesAdapter(resources)
            }

            emptyListLayout.visibility = View.GONE
            swipeLayout.visibility = View.VISIBLE
        } else {
            emptyListLayout.visibility = View.VISIBLE
            swipeLayout.visibility = View.GONE
        }

        // Cleared on both branches so the spinner started in onRefresh stops whatever the result.
        swipeLayout.isRefreshing = false
    }

    private fun openResource() {
        navigator.goto(R.id.resourceViewerFragment)
    }

    private fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    override fun onRefresh() {
        swipeLayout.isRefreshing = true
        viewModel.fetchStudyResources()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tints the refresh spinner with the study configuration's primary colour.
        swipeLayout.setColorSchemeColors(viewModel.getStudyConfiguration().getColorPrimary())
        swipeLayout.setOnRefreshListener(this)

        // Each view model event maps to one handler: download results drive the list, and the
        // progress and navigation events go to the navigator.
        observe(viewModel.resourcesDownloadFailure, this::onResourcesDownloadFailed)
        observe(viewModel.resourcesDownloadSuccess, this::onResourcesDownloaded)
        observe(viewModel.showProgress) { message -> navigator.showProgress(message) }
        observe(viewModel.hideProgress) { navigator.hideProgress() }
        observe(viewModel.showResource) { openResource() }
        observe(viewModel.showSiteInfo) { navigator.goto(R.id.siteInfoFragment) }
    }

    override fun onResume() {
        super.onResume()
        // Hides any progress indicator still showing whenever the fragment resumes.
        navigator.hideProgress()
    }
}
