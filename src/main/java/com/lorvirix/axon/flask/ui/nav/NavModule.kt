/*
 * Koin module registering NavViewModel, resolving its four constructor arguments from the
 * container.
 */
package com.lorvirix.axon.flask.ui.nav

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val navModule = module {
    viewModel { NavViewModel(get(), get(), get(), get()) }
}
