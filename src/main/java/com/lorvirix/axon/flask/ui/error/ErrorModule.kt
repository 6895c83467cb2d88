/*
 * Registers ErrorViewModel with Koin, which supplies its NetworkConnectivityManager through get().
 */
package com.lorvirix.axon.flask.ui.error

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val errorModule = module {

    viewModel { ErrorViewModel(get()) }

}
