/*
 * Koin module that registers one shared AppConfigStateRepository, built from a UserRepository and
 * two other resolved dependencies, and an InitialConfigurationViewModel whose seven constructor
 * arguments Koin resolves by type.
 */
package com.lorvirix.axon.flask.ui.initialconfiguration

import com.lorvirix.axon.flask.repositories.AppConfigStateRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val initialConfigurationModule = module {

    single {
        AppConfigStateRepository(get<UserRepository>(), get(), get())
    }

    viewModel {
        InitialConfigurationViewModel(
            get(),
            get(),
            get(), get(),
            get(), get(),
            get()
        )
    }
}
