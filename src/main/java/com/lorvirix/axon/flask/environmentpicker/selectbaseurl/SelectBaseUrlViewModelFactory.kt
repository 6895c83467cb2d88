/*
 * Hands SelectBaseUrlViewModel to a ViewModelProvider, built with the shared ResourceProvider.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class SelectBaseUrlViewModelFactory(private val resourceProvider: ResourceProvider) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass is ignored: each call returns a fresh SelectBaseUrlViewModel, cast unchecked
        // to T.
        return SelectBaseUrlViewModel(resourceProvider) as T
    }
}
