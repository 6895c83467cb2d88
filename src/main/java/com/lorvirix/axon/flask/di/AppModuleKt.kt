/*
 * Registers app-wide singletons in a Koin module: preferences, Android resources, repositories,
 * phone-number and regex helpers, the televisit API, and the task time-window helpers. Each single
 * block is created lazily on first request and then reused, and every get() resolves a constructor
 * argument by type from this same graph. Casting an implementation to its interface registers it
 * under the interface type. The module must be loaded by a Koin application started with an
 * Android context, because androidApplication() and androidContext() read it.
 */
@file:JvmName("AppModuleKt")

package com.lorvirix.axon.flask.di

import com.google.i18n.phonenumbers.PhoneNumberUtil
import com.lorvirix.axon.flask.repositories.LocalizationRepository
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.repositories.TasksRepository
import com.lorvirix.axon.flask.repositories.TelevisitRepository
import com.lorvirix.axon.flask.repositories.UserRepository
import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApi
import com.lorvirix.axon.flask.repositories.televisit.TeleVisitApiImpl
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManager
import com.lorvirix.axon.flask.resourcesmanager.ResourcesManagerImpl
import com.lorvirix.axon.flask.timewindow.TaskClassifier
import com.lorvirix.axon.flask.timewindow.TaskClassifierImpl
import com.lorvirix.axon.flask.timewindow.TaskDateTransformer
import com.lorvirix.axon.flask.timewindow.TaskDateTransformerImpl
import com.lorvirix.axon.flask.timewindow.TaskSchedule
import com.lorvirix.axon.flask.timewindow.TaskScheduleImpl
import com.lorvirix.axon.flask.timewindow.TaskSorter
import com.lorvirix.axon.flask.timewindow.TaskSorterImpl
import com.lorvirix.axon.flask.timewindow.TaskTransformer
import com.lorvirix.axon.flask.timewindow.TaskTransformerImpl
import com.lorvirix.axon.flask.timewindow.TasksCloner
import com.lorvirix.axon.flask.timewindow.TasksClonerImpl
import com.lorvirix.axon.flask.ui.reward.RewardRepository
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.flask.utils.ImageUtils
import com.lorvirix.axon.flask.utils.RegexUtils
import com.lorvirix.axon.flask.utils.appprefs.AppStoredPreferences
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val appModule: Module = module {

    single {
        // The cast makes this binding resolvable as PatientAppPreferences, not as
        // AppStoredPreferences.
        AppStoredPreferences(androidApplication(), "FlaskPreferences", get()) as PatientAppPreferences
    }

    // Registers the context's Resources as its own singleton, so classes built here can receive
    // Resources through get().
    single { androidContext().resources }

    single {
        ResourcesManagerImpl(get(), get(), get(), get(), get()) as ResourcesManager
    }

    single {
        UserRepository(get(), get(), get(), get(), get(), get(), get())
    }

    single { RewardRepository(get()) }

    // Each of the eleven get() calls must match a bound type, in constructor order. A missing
    // binding fails only at runtime, when this singleton is first requested.
    single { TasksRepository(get(), get(), get(), get(), get(), get(), get(), get(), get(), get(), get()) }

    single { StudyRepository(get(), get(), get(), get()) }

    // getInstance() already returns a shared instance; single makes that instance injectable by
    // type.
    single { PhoneNumberUtil.getInstance() }

    single { RegexUtils() }

    single { TeleVisitApiImpl(get(), get()) as TeleVisitApi }

    single { TelevisitRepository(get()) }

    single { ImageUtils() }

    single { FileUtils() }

    single { LocalizationRepository(get(), get(), get(), get()) }

    single {
        // The first argument comes from androidApplication(), the Application given at Koin start,
        // rather than from get().
        TaskTransformerImpl(
            androidApplication(),
            get()
        ) as TaskTransformer
    }

    single {
        TaskSorterImpl(get()) as TaskSorter
    }

    single {
        TaskClassifierImpl() as TaskClassifier
    }

    single {
        TaskDateTransformerImpl() as TaskDateTransformer
    }

    single {
        TaskScheduleImpl(get()) as TaskSchedule
    }

    single {
        TasksClonerImpl() as TasksCloner
    }
}
