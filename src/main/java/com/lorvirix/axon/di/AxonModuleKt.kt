package com.lorvirix.axon.di

import android.content.Context
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.assets.EtagsRepository
import com.lorvirix.axon.managers.assets.EtagsRepositoryImpl
import com.lorvirix.axon.managers.lookups.LookupsManager
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.PendingResponseDelegate
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.response.UserResponseUploader
import com.lorvirix.axon.managers.task.TaskManager
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.StepFactory
import com.lorvirix.axon.managers.uploader.gfit.GfitMapperConfig
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReaderImpl
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriter
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriterImpl
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermission
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermissionDelegate
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitRepository
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.axon.storage.response.PendingResponseDatabase
import com.lorvirix.axon.storage.resume.ResumeStateDataSource
import com.lorvirix.axon.storage.resume.ResumeStateDatabase
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Serves as both the SharedPreferences file name and the Koin qualifier. Renaming it opens a new,
 * empty file, so etags stored earlier are no longer found.
 */
const val ETAG_SHARED_PREFERENCES = "etag"

/**
 * The Axon DI module
 */
val axonModule: Module = module {
    // The qualifier keeps this SharedPreferences apart from any other SharedPreferences binding.
    // EtagsRepositoryImpl below resolves it by the same name.
    single(named(ETAG_SHARED_PREFERENCES)) {
        val testPrefs = androidContext().getSharedPreferences(ETAG_SHARED_PREFERENCES, Context.MODE_PRIVATE)
        testPrefs
    }
    // generalOutputDirectory is read once, when this single is first created, and is kept for the
    // downloader's lifetime.
    single<AssetDownloader> { AxonAssetDownloader(
            get(),
            get(named("okHttpClient3")),
            get(),
            get<AxonSessionInfo>().generalOutputDirectory,
            get(),
            get()
    ) }

    single<EtagsRepository> { EtagsRepositoryImpl(get(named(ETAG_SHARED_PREFERENCES))) }

    factory {
        PendingResponseDelegate(
            get(),
            get(),
            get(),
            get(),
            get()
        )
    }

    single<ResponseUploader> {UserResponseUploader(
            get(),
            get<AxonSessionInfo>(),
            get(),
            get(),
            get(),
            get(),
            get<NotificationBus>(),
            get(),
            get()
    )
    }

    factory {
        StepFactory(
            get(),
            get()
        )
    }

    // As a factory, this calls getInstance on every resolution. Whether callers share one database
    // depends on getInstance.
    factory {
        PendingResponseDatabase.getInstance(get())
    }

    // As a single, this takes the DAO from the first database it resolves and keeps it.
    single {
        PendingResponseDataSource(
            get<PendingResponseDatabase>().pendingResponseDao(),
            get()
        )
    }

    factory {
        ResumeStateDatabase.getInstance(get())
    }

    factory {
        ResumeStateDataSource(
            get<ResumeStateDatabase>().resumeStateDao(),
            get()
        )
    }

    factory {
        AxonObjectFactory(
            get(),
            get()
        )
    }

    single { AxonPrefs(get<Context>()) }

    // Koin resolves lazily, so UserNotificationManager can be defined further down. Only the
    // UserTaskManager type is bound, not TaskManager.
    single<UserTaskManager> {
        TaskManager(
            get<AxonSessionInfo>(),
            get<MdCortex>(),
            get<PendingResponseDataSource>(),
            get<UserNotificationManager>(),
            get<CortexUtils>(),
            get<AxonObjectFactory>(),
            get()
        )
    }

    // userId is captured when this single is first created. A later change in AxonSessionInfo does
    // not reach this instance.
    single<UserNotificationManager> {
        UserNotificationManager(
            get<AxonSessionInfo>().userId,
            get<MdCortex>(),
            get<AxonPrefs>()
        )
    }

    // userId is captured once here, as in UserNotificationManager.
    single {
        LookupsManager(
            get<AxonSessionInfo>().userId,
            get<MdCortex>(),
            get<NotificationBus>()
        )
    }

    factory {
        GoogleFitPreferences(
                get<Context>(),
                get()
        )
    }

    single<GoogleFitPermission> {
        GoogleFitPermissionDelegate(get(), get(), get(), get(), get())
    }

    single<GoogleFitDataReader> {
        GoogleFitDataReaderImpl(
                get()
        )
    }

    single<GoogleFitDataWriter> {
        // The mapper config is resolved by GfitMapperConfig.qualifier. Without a definition under
        // that name, creating the writer fails.
        GoogleFitDataWriterImpl(get(), get(), get(named(GfitMapperConfig.qualifier)))
    }

    single<GoogleFitUploader> {
        GoogleFitRepository(
                get(),
                get(),
                get(),
                get(),
                get()
        )
    }

}
