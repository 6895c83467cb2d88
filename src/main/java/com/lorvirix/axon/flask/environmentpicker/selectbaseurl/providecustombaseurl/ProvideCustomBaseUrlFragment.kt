/*
 * Lets the user type a custom base URL and submit it. The click handler hides the keyboard and
 * passes the field's text to ProvideCustomBaseUrlViewModel. That view model either sets its
 * message for an invalid host or publishes the URL, without its scheme, on validatedBaseUrl. Each
 * non-null value published there is forwarded to activityViewModel.customBaseUrlProvided.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseFragment
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard

class ProvideCustomBaseUrlFragment : BaseFragment<ProvideCustomBaseUrlViewModel>() {

    val TAG = this::class.java.name

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.provide_custom_base_url_fragment, container, false)
    }

    override fun onResume() {
        super.onResume()

        // The listener is set again on every resume, but a new listener replaces the old one, so a
        // tap still submits once.
        requireView().findViewById<Button>(R.id.buttonSubmit).setOnClickListener {
            requireView().findViewById<Button>(R.id.buttonSubmit).hideKeyboard()
            Log.d(TAG, "Custom BASE URL: ${requireView().findViewById<EditText>(R.id.customBaseUrlView).text}")
            viewModel.customBaseUrlProvided(requireView().findViewById<EditText>(R.id.customBaseUrlView).text.toString())
        }

        // Without this check, each later resume would add another observer, and every validated
        // URL would be forwarded once per resume.
        if (!viewModel.validatedBaseUrl.hasObservers()) {
            viewModel.validatedBaseUrl.observe(this, Observer {
                Log.d(TAG, "validateBaseUrl: $it")
                // Null values are skipped. An invalid URL never arrives here, because the view
                // model then sets only its message.
                it?.let {
                    activityViewModel.customBaseUrlProvided(it)
                }
            })
        }
    }

    override fun setupViewModel(): ProvideCustomBaseUrlViewModel {
        // The view model uses this ResourceProvider to look up the invalid-environment text it
        // shows.
        val resourceProvider = ResourceProvider(requireContext())
        return ViewModelProviders.of(this, ProvideCustomBaseUrlViewModelFactory(resourceProvider))
            .get(ProvideCustomBaseUrlViewModel::class.java)
    }

    companion object {
        @JvmStatic
        fun newInstance(): ProvideCustomBaseUrlFragment{
            return ProvideCustomBaseUrlFragment()
        }
    }
}
