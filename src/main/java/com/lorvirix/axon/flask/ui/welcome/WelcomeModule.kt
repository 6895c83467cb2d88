/*
 * Registers Koin factories for the two welcome-screen view models, each of whose constructor
 * dependencies is resolved from the container by get(), typed by the parameter it fills.
 */
package com.lorvirix.axon.flask.ui.welcome

import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val welcomeModule = module {
    viewModel {
        WelcomeViewModel(
            app = get(),
            userRepository = get(),
            studyRepository = get(),
            localizationRepository = get(),
            notificationBus = get(),
            fileUtils = get()
        )
    }

    // These four get() calls fill parameters by position rather than by name.
    viewModel {
        // application, study repository, notification bus, file utils
        WelcomeIntroViewModel(
            get(),
            get(),
            get(),
            get()
        )
    }
}
