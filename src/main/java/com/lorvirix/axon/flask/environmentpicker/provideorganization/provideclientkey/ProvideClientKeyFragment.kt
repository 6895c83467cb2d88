/*
 * Shows a screen where the user types a client key for an organization that arrives through the
 * fragment arguments. newInstance stores the organization in the bundle, and setupViewModel reads
 * it back before building the view model through a factory. Tapping submit sends the typed text to
 * the view model for validation. When validatedClientKey emits a non-null key, the key and the
 * organization go to the activity view model.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard

class ProvideClientKeyFragment :
    BaseFragment<ProvideClientKeyViewModel>() {
    companion object {
        const val ORGANIZATION_KEY = "ORGANIZATION_KEY"
        fun newInstance(organization: String): ProvideClientKeyFragment {
            val args = Bundle()
            args.putString(ORGANIZATION_KEY, organization)
            val provideClientKeyFragment = ProvideClientKeyFragment()
            provideClientKeyFragment.arguments = args
            return provideClientKeyFragment
        }
    }

    /**
     * Stays empty if there is no argument bundle or no ORGANIZATION_KEY entry, because getString
     * falls back to the empty default.
     */
    var organization: String = ""

    override fun setupViewModel(): ProvideClientKeyViewModel {
        arguments?.let {
            organization = it.getString(ORGANIZATION_KEY, "")
        }
        return ViewModelProviders.of(
            this,
            ProvideClientKeyViewModelFactory(
                ResourceProvider(
                    requireContext()
                )
            )
        )
            .get(ProvideClientKeyViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.provide_client_key_fragment, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Tying the observer to viewLifecycleOwner removes it when the view is destroyed, so a
        // recreated view does not stack observers.
        viewModel.validatedClientKey.observe(viewLifecycleOwner, {
            if (it != null) {
                activityViewModel.clientKeyRetrieved(it, organization)
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Submit the entered client key to the view model
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            val view = requireView().findViewById<Button>(R.id.buttonSubmit)
            view.hideKeyboard()
            // The text is passed untrimmed, so a key with surrounding spaces fails the
            // alphanumeric check.
            viewModel.clientKeyProvided(
                requireView().findViewById<EditText>(R.id.customBaseUrlView).text.toString()
            )
        }
    }
}
