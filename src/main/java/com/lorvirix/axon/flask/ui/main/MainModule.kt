/*
 * Registers MainViewModel with Koin, resolving all seven constructor arguments by type.
 */
package com.lorvirix.axon.flask.ui.main

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val mainModule = module {
    viewModel { MainViewModel(get(), get(), get(), get(), get(), get(), get()) }
}
