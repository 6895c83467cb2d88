/*
 * Lets ViewModelProviders build SelectStudyViewModel with its ResourceProvider and CortexService.
 * create ignores modelClass and returns a new SelectStudyViewModel cast to T, which is why the
 * unchecked cast is suppressed.
 */
package com.lorvirix.axon.flask.environmentpicker.selectstudy

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import com.lorvirix.axon.flask.environmentpicker.network.CortexService

@Suppress("UNCHECKED_CAST")
class SelectStudyViewModelFactory(
    private val resourceProvider: ResourceProvider,
    private val cortexService: CortexService) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return SelectStudyViewModel(resourceProvider = resourceProvider, cortexService = cortexService) as T
    }
}
