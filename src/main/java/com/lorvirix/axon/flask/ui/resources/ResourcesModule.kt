/*
 * Registers ResourcesViewModel with Koin, building it from the Application, study repository, file
 * utilities, patient preferences and notification bus resolved from the container; the fragment's
 * sharedViewModel lookup obtains its instance from this definition.
 */
package com.lorvirix.axon.flask.ui.resources

import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.cortex.event.NotificationBus
import android.app.Application
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val resourcesModule = module {
    viewModel {
        ResourcesViewModel(
            get<Application>(),
            get<StudyRepository>(),
            get<FileUtils>(),
            get<PatientAppPreferences>(),
            get<NotificationBus>()
        )
    }
}
