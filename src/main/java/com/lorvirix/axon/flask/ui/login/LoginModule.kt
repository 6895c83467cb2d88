/*
 * Registers both login-screen view models with Koin; each factory pulls its constructor
 * dependencies from the container by type when the view model is requested.
 */
package com.lorvirix.axon.flask.ui.login

import android.app.Application
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.cortex.crypto.Cryptor
import com.lorvirix.cortex.model.SessionInfo
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

/**
 * Koin DI module providing the login view models.
 */
val loginModule = module {
    // Arguments are positional, so the get calls must follow LoginViewModel's parameter order, and
    // a missing registration fails only when this view model is created.
    viewModel {
        LoginViewModel(
            get<Application>(),
            get<UserRepository>(),
            get<StudyRepository>(),
            get<PatientAppPreferences>(),
            get<LocalizationHelper>(),
            get<SessionInfo>(),
            get<FileUtils>(),
            get<Cryptor>(),
            get<LocalizationRepository>()
        )
    }

    // Uses a subset of the same shared dependencies, without study, session, file, crypto or
    // localization-repository access.
    viewModel {
        ForgotPasswordViewModel(
            get<Application>(),
            get<UserRepository>(),
            get<PatientAppPreferences>(),
            get<LocalizationHelper>()
        )
    }
}
