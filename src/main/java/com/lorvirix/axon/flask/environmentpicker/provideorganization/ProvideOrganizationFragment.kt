/*
 * Lets the user enter an organization and asks the view model for its client key, using a base URL
 * passed in through the fragment arguments. The arguments must be set, as newInstance does, before
 * setupViewModel builds the service from them. The submit button or the keyboard's Go action
 * starts the request. Each key the view model emits, an empty one included, goes to the activity
 * view model with the organization text current at that moment.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.core.widget.ContentLoadingProgressBar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard
import com.lorvirix.axon.flask.environmentpicker.network.RetrofitFactory

class ProvideOrganizationFragment : BaseFragment<ProvideOrganizationViewModel>() {

    /**
     * Set in setupViewModel from the arguments; without arguments it stays unset and the later
     * read throws, since it is lateinit.
     */
    lateinit var baseUrl: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.provide_organization_fragment, container, false)
    }

    override fun setupViewModel(): ProvideOrganizationViewModel {
        arguments?.let {
            // A missing key falls back to the default given here, so the field is still set when a
            // bundle exists.
            baseUrl = it.getString(BASE_URL_KEY, "")
        }
        // The factory is needed because the view model takes constructor arguments: the
        // application context's resource provider and a service bound to baseUrl.
        return ViewModelProviders.of(
            this, ProvideOrganizationViewModelFactory(
                ResourceProvider(requireContext().applicationContext),
                RetrofitFactory.cortexService(baseUrl)
            )
        )[ProvideOrganizationViewModel::class.java]
    }

    override fun showLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loading).show()
    }

    override fun hideLoading() {
        requireView().findViewById<ContentLoadingProgressBar>(R.id.loading).hide()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        viewModel.clientKey.observe(this, Observer {

            // The organization text is read when the key arrives, not when the request started, so
            // edits made while loading change what is reported.
            activityViewModel.clientKeyRetrieved(it,
                requireView().findViewById<EditText>(R.id.organizationView).text.toString())
        })
    }

    override fun onResume() {
        super.onResume()

        requireView().findViewById<TextView>(R.id.baseUrlView).text = String.format("%s", baseUrl)

        // These listeners are set again on each resume, and each call replaces the earlier
        // listener rather than adding another.
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {

            requireView().findViewById<Button>(R.id.buttonSubmit)?.hideKeyboard()

            viewModel.retrieveClientKey(requireView().findViewById<EditText>(R.id.organizationView).text.toString())
        }

        requireView().findViewById<EditText>(R.id.organizationView).setOnEditorActionListener { _, actionId, _ ->
            var handled = false
            // The keyboard is hidden for every editor action, including ones other than Go that
            // are left unhandled.
            requireView().findViewById<EditText>(R.id.organizationView)?.hideKeyboard()

            if (actionId == EditorInfo.IME_ACTION_GO) {
                viewModel.retrieveClientKey(requireView().findViewById<EditText>(R.id.organizationView).text.toString())
                handled = true
            }
            // Returning false for other actions leaves them to the system's default handling.
            handled
        }
    }

    companion object {

        const val BASE_URL_KEY = "BASE_URL_KEY"

        /**
         * Keeps the base URL in the arguments bundle, which is kept across fragment recreation and
         * read back in setupViewModel.
         */
        fun newInstance(baseUrl: String): ProvideOrganizationFragment {

            val bundle = Bundle()
            bundle.putString(BASE_URL_KEY, baseUrl)

            val fragment = ProvideOrganizationFragment()
            fragment.arguments = bundle

            return fragment
        }
    }
}
