/*
 * Gives a ViewModelProvider a ProvideCustomBaseUrlViewModel built with the shared
 * ResourceProvider.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider

class ProvideCustomBaseUrlViewModelFactory(private val resourceProvider: ResourceProvider) :
    ViewModelProvider.Factory {

    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // modelClass plays no part: each call creates a new ProvideCustomBaseUrlViewModel and
        // casts it unchecked to T.
        return ProvideCustomBaseUrlViewModel(resourceProvider) as T
    }
}
