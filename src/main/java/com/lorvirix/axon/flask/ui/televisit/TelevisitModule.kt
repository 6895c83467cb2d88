/*
 * Koin module for the two call screens' view models; the positional get() calls fill each
 * constructor argument by its type.
 */
package com.lorvirix.axon.flask.ui.televisit

import com.lorvirix.axon.flask.ui.televisit.incomingcall.IncomingCallViewModel
import com.lorvirix.axon.flask.ui.televisit.ongoingcall.OnGoingCallViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val televisitModule = module {
    viewModel { IncomingCallViewModel(get(), get(), get(), get()) }
    viewModel { OnGoingCallViewModel(get(), get(), get(), get(), get()) }
}
