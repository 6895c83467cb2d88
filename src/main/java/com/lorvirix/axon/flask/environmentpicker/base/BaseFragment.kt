/*
 * Binds a screen's view model to its fragment: onCreate stores the instance from setupViewModel,
 * then onActivityCreated swaps it for the provider-held instance of the same class and observes
 * its message and loading streams. Subclasses override showLoading and hideLoading to react.
 */
package com.lorvirix.axon.flask.environmentpicker.base

import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders

import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionViewModel

abstract class BaseFragment<T : BaseViewModel> : Fragment() {

    lateinit var activityViewModel:EnvironmentSelectionViewModel
    @JvmField
    var factory: ViewModelProvider.Factory? = null
    lateinit var viewModel: T

    abstract fun setupViewModel(): T

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        activity?.let {
            // get the environment viewmodel from the host activity so data is shared between the fragments
            activityViewModel = ViewModelProviders.of(it).get(EnvironmentSelectionViewModel::class.java)
        }

        // Reads the class of the instance set in onCreate, so viewModel must already be
        // initialised here; a null factory falls back to the provider's default.
        viewModel = ViewModelProviders.of(this,factory).get(viewModel::class.java)
        viewModel.run {
            message.observe(this@BaseFragment, Observer {
                Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            })

            // A null value counts as not loading and calls hideLoading.
            loading.observe(this@BaseFragment, Observer { isLoading ->
                if (isLoading == true) showLoading() else hideLoading()
            })
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = setupViewModel()
        super.onCreate(savedInstanceState)
    }

    open fun showLoading() {
    }

    open fun hideLoading() {
    }
}
