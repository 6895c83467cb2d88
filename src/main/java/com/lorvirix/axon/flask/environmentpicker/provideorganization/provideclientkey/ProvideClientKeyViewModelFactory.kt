/*
 * Supplies ProvideClientKeyViewModel to a ViewModelProvider and passes it the shared
 * ResourceProvider.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class ProvideClientKeyViewModelFactory(private val resourceProvider: ResourceProvider) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass isn't read: every call builds a new ProvideClientKeyViewModel and casts it
        // unchecked to T.
        return ProvideClientKeyViewModel(resourceProvider) as T
    }
}
