/*
 * Declares the Koin module that builds Axon's object graph from the Android context. Each entry
 * binds a type either as a single, created on first request and then shared, or as a factory,
 * created anew on every request. Constructor arguments come from `get()` calls, which Koin matches
 * by the parameter's type or by a `named` qualifier. Most bindings pass the resolving scope
 * (`this`) and the request's parameters (`it`) to a same-named function that builds the object.
 * Other bindings build their object inline.
 */
package com.lorvirix.axon.di

import android.content.Context
import android.content.res.Resources
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.cs.GetPatientDataCommand
import com.lorvirix.axon.cs.PatientDataApi
import com.lorvirix.axon.cs.PatientDataDelegate
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.delegates.ConsentDelegate
import com.lorvirix.axon.delegates.LocalizationDelegate
import com.lorvirix.axon.delegates.StudyDelegate
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.managers.response.ResponseConverter
import com.lorvirix.axon.managers.taskrunner.delegate.ServerToLocalDateParser
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.axon.storage.response.ModelMapper
import com.lorvirix.axon.ui.taskrunner.TaskActivityHelper
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.assets.EtagsRepository
import com.lorvirix.axon.managers.assets.EtagsRepositoryImpl
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.PendingResponseDelegate
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.response.UserResponseUploader
import com.lorvirix.axon.managers.task.TaskManager
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.StepFactory
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriter
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermission
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermissionDelegate
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitRepository
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Serves both as the Koin qualifier and as the SharedPreferences file name, so both must stay the
 * same value.
 */
const val ETAG_SHARED_PREFERENCES = "etag"

/**
 * The Axon DI module
 */
val axonModule: Module = module {
    // The qualifier separates this SharedPreferences from any other SharedPreferences binding, so
    // only callers that ask for `named(ETAG_SHARED_PREFERENCES)` receive it.
    single(named(ETAG_SHARED_PREFERENCES)) {
        androidContext().getSharedPreferences(ETAG_SHARED_PREFERENCES, Context.MODE_PRIVATE)
    }
    // Reads the output directory from the shared session info once, when the downloader is first
    // created. The downloader then keeps that value for its lifetime.
    single<AssetDownloader> { AxonAssetDownloader(
            get(),
            get(named("okHttpClient3")),
            get(),
            get<AxonSessionInfo>().generalOutputDirectory,
            get(),
            get()
    ) }

    // Without the same qualifier, this lookup would not match the etag preferences defined above.
    single<EtagsRepository> { EtagsRepositoryImpl(get(named(ETAG_SHARED_PREFERENCES))) }

    // Each of these bindings forwards the scope and the definition parameters to a same-named
    // function. Parameters passed to a single's first `get` are fixed for all later callers.
    single<MdAxon> { AxonFactory(this, it) }
    single<AxonSessionInfo> { AxonSessionInfoProvider(this, it) }
    single<AccountDelegate> { AccountDelegateFactory(this, it) }
    single<StudyDelegate> { StudyDelegateProvider(this, it) }
    single<ConsentDelegate> { ConsentDelegateProvider(this, it) }
    single<LocalizationDelegate> { LocalizationDelegateProvider(this, it) }
    single<PatientDataDelegate> { PatientDataDelegateProvider(this, it) }
    single<AxonUtils2> { AxonUtils2Provider(this, it) }
    single<LocalizationUtils> { LocalizationUtilsFactory(this, it) }
    single<LocalizationHelper> { LocalizationHelperFactory(this, it) }
    single<ErrorMessageRepository> { ErrorMessageRepositoryFactory(this, it) }
    single<DateTimeFormatFactory> { DateTimeFormatFactoryProvider(this, it) }
    single<ServerToLocalDateParser> { ServerToLocalDateParserProvider(this, it) }
    single<NetworkConnectivityManager> { NetworkConnectivityManagerProvider(this, it) }
    // `override = true` lets this definition replace a `Resources` binding already in the Koin
    // context instead of failing at startup.
    single<Resources>(override = true) { ResourcesProvider(this, it) }
    // As a factory, every request gets a fresh `GoogleFitUtils`.
    factory<GoogleFitUtils> { GoogleFitUtilsFactory(this, it) }
    single<PatientDataApi> { PatientDataApiProvider(this, it) }
    factory<GetPatientDataCommand> { GetPatientDataCommandProvider(this, it) }
    single<PatientDataRepository> { PatientDataRepositoryProvider(this, it) }
    factory<ModelMapper> { ModelMapperFactory(this, it) }
    factory<ResponseConverter> { ResponseConverterFactory(this, it) }
    factory<TaskActivityHelper> { TaskActivityHelperFactory(this, it) }

    // With no explicit type, the binding is registered under the return type of
    // `PendingResponseDelegateFactory`.
    factory { PendingResponseDelegateFactory(this, it) }

    // The type arguments written on two of the calls are taken from the constructor parameters.
    // The other seven are inferred.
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

    // As a single, the data source opens the database once (PendingResponseDatabase through Room).
    single { PendingResponseDataSourceFactory(this, it) }

    factory {
        AxonObjectFactory(
            get(),
            get()
        )
    }

    // One shared preferences wrapper built from the application context.
    single { AxonPrefs(get<Context>()) }

    // `TaskManager` is exposed only as `UserTaskManager`, so a request for `TaskManager` itself
    // finds no definition. It shares the single pending-response data source but gets a new
    // `AxonObjectFactory` each time it is built.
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

    // Declaring this after its use in `TaskManager` works because singles are resolved lazily, on
    // their first request.
    single<UserNotificationManager> { UserNotificationManagerProvider(this, it) }

    // A new preferences object on each request.
    factory {
        GoogleFitPreferences(
                get<Context>(),
                get()
        )
    }

    // The five arguments are matched by the parameter types of `GoogleFitPermissionDelegate`.
    single<GoogleFitPermission> {
        GoogleFitPermissionDelegate(get(), get(), get(), get(), get())
    }

    single<GoogleFitDataReader> { GoogleFitDataReaderFactory(this, it) }

    single<GoogleFitDataWriter> { GoogleFitDataWriterFactory(this, it) }

    // Registered only under `GoogleFitUploader`, so callers must request that interface to get the
    // shared `GoogleFitRepository`.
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
