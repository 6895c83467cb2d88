/*
 * Lists the selectable base URLs in a vertical RecyclerView with dividers and forwards the tapped
 * entry to the activity view model. The view model is built through a factory that is given a
 * ResourceProvider, and the list contents come from its getBaseUrls.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class SelectBaseUrlFragment :
    BaseFragment<SelectBaseUrlViewModel>() {
    companion object {
        fun newInstance(): SelectBaseUrlFragment {
            return SelectBaseUrlFragment()
        }
    }

    override fun setupViewModel(): SelectBaseUrlViewModel {
        return ViewModelProviders.of(
            this,
            SelectBaseUrlViewModelFactory(ResourceProvider(requireContext()))
        )
            .get(SelectBaseUrlViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =
        inflater.inflate(R.layout.select_base_url_fragment, container, false)

    /**
     * The setup runs in onResume, so the adapter is rebuilt and the XML list is read again each
     * time the fragment resumes.
     */
    override fun onResume() {
        super.onResume()

        // Inside the nested with, this is the RecyclerView; this@decoration points back to the
        // divider decoration.
        with(DividerItemDecoration(context, DividerItemDecoration.VERTICAL)) decoration@{
            with(requireView().findViewById<RecyclerView>(R.id.environmentListView)) {
                // Tells the RecyclerView that changes in adapter content do not change its own
                // size, so it can skip laying itself out again.
                setHasFixedSize(true)
                layoutManager = LinearLayoutManager(this.context)
                addItemDecoration(this@decoration)
                adapter = BaseUrlAdapter(viewModel.getBaseUrls()) {
                    activityViewModel.baseUrlSelected(it)
                }
            }
        }
    }
}
