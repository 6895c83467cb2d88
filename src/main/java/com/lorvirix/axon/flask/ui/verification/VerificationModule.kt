/*
 * Registers VerificationViewModel with Koin, resolving all seven constructor dependencies from the
 * container.
 */
package com.lorvirix.axon.flask.ui.verification

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val verificationModule = module {
    viewModel { VerificationViewModel(get(), get(), get(), get(), get(), get(), get()) }
}
