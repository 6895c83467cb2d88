/*
 * Koin module that creates the profile and signed-consent view models on demand, one instance per
 * view model owner.
 */
package com.lorvirix.axon.flask.ui.profile

import com.lorvirix.axon.flask.ui.profile.consent.SignedConsentViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val profileModule = module {
    // Each dependency is resolved by type from the loaded Koin modules.
    viewModel { ProfileViewModel(get(), get(), get(), get(), get(), get(), get()) }
    viewModel { SignedConsentViewModel(get(), get(), get(), get()) }
}
