/*
 * Builds ProvideOrganizationViewModel from the resource provider and service it holds, whatever
 * class is requested; the unchecked cast holds only when callers ask for that class.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.network.CortexService

class ProvideOrganizationViewModelFactory(private val resourceProvider: ResourceProvider, private val cortexService: CortexService) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return ProvideOrganizationViewModel(resourceProvider, cortexService) as T
    }
}
