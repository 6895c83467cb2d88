package com.lorvirix.axon.di

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.cs.GetPatientDataCommand
import com.lorvirix.axon.cs.PatientDataApi
import com.lorvirix.axon.cs.PatientDataDelegate
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.delegates.ConsentDelegate
import com.lorvirix.axon.delegates.LocalizationDelegate
import com.lorvirix.axon.delegates.StudyDelegate
import com.lorvirix.axon.managers.assets.AssetDownloader
import com.lorvirix.axon.managers.assets.EtagsRepository
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.PendingResponseDelegate
import com.lorvirix.axon.managers.response.ResponseConverter
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.StepFactory
import com.lorvirix.axon.managers.taskrunner.delegate.ServerToLocalDateParser
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriter
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermission
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUtils
import com.lorvirix.axon.storage.response.ModelMapper
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.axon.ui.taskrunner.TaskActivityHelper
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.DateTimeFormatFactory
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.core.definition.Definition
import org.koin.core.qualifier.named
import org.koin.dsl.module

/**
 * Every definition below runs lazily on first lookup, so declaration order does not matter. Each
 * get() is resolved by the parameter type of the constructor it fills. A type that is asked for
 * but never declared in any loaded module fails at that lookup, not at startup.
 */
val axonModule = module {
    // Mode 0 is Context.MODE_PRIVATE, so the "__axon__" file is readable only by this app.
    val definition: Definition<SharedPreferences> = {
        get<Context>().getSharedPreferences("__axon__", 0)
    }
    // These preferences are bound only under the "etag" qualifier. A plain
    // get<SharedPreferences>() will not resolve to them; a consumer must ask with named("etag").
    val eTagQualifier = named("etag")
    single(eTagQualifier, definition = definition)

    // single: one MdAxon per Koin container, built on first request and shared by every consumer
    // after that.
    val mdAxonDefinition: Definition<MdAxon> = {
        MdAxon(
            get(),
            get(),
            get()
        )
    }
    single(definition = mdAxonDefinition)

    val accountDelegateDefinition: Definition<AccountDelegate> = {
        AccountDelegate(
            get(),
            get(),
            get()
        )
    }
    single(definition = accountDelegateDefinition)

    val studyDelegateDefinition: Definition<StudyDelegate> = {
        StudyDelegate(
            get(),
            get(),
            get()
        )
    }
    single(definition = studyDelegateDefinition)

    val consentDelegateDefinition: Definition<ConsentDelegate> = {
        ConsentDelegate(get(), get(), get())
    }
    single(definition = consentDelegateDefinition)

    val localizationDelegateDefinition: Definition<LocalizationDelegate> = {
        LocalizationDelegate(
            get(),
            get(),
            get(),
            get()
        )
    }
    single(definition = localizationDelegateDefinition)

    val resourcesDefinition: Definition<Resources> = {
        get<Context>().resources
    }
    // override = true lets this Resources binding replace one already declared in another loaded
    // module instead of failing on the duplicate. The instance is read from the container's
    // Context once and then reused.
    single(override = true, definition = resourcesDefinition)

    val axonSessionInfoDefinition: Definition<AxonSessionInfo> = {
        AxonSessionInfo(
            get(),
            get()
        )
    }
    single(definition = axonSessionInfoDefinition)

    val userNotificationManagerDefinition: Definition<UserNotificationManager> = {
        UserNotificationManager(
            get()
        )
    }
    single(definition = userNotificationManagerDefinition)

    val userTaskManagerDefinition: Definition<UserTaskManager> = {
        UserTaskManager(
            get()
        )
    }
    single(definition = userTaskManagerDefinition)

    val responseUploaderDefinition: Definition<ResponseUploader> = {
        ResponseUploader(
            get()
        )
    }
    single(definition = responseUploaderDefinition)

    val googleFitUploaderDefinition: Definition<GoogleFitUploader> = {
        GoogleFitUploader(
            get(),
            get()
        )
    }
    single(definition = googleFitUploaderDefinition)

    val googleFitPermissionDefinition: Definition<GoogleFitPermission> = {
        GoogleFitPermission(
            get()
        )
    }
    // factory: each lookup builds a new GoogleFitPermission. When a single depends on it, that
    // single keeps the one copy it received for its whole lifetime.
    factory(definition = googleFitPermissionDefinition)

    val etagsRepositoryDefinition: Definition<EtagsRepository> = {
        EtagsRepository(
            get()
        )
    }
    single(definition = etagsRepositoryDefinition)

    val assetDownloaderDefinition: Definition<AssetDownloader> = {
        AssetDownloader(
            get()
        )
    }
    // A new AssetDownloader on every lookup, so no downloader state is shared between callers.
    // EtagsRepository above stays shared as a single.
    factory(definition = assetDownloaderDefinition)

    val axonObjectFactoryDefinition: Definition<AxonObjectFactory> = {
        AxonObjectFactory(
            get()
        )
    }
    // The factories from here down (AxonObjectFactory through ModelMapper) create a fresh object
    // per get(). Changing one to single would make its state shared across all consumers.
    factory(definition = axonObjectFactoryDefinition)

    val axonPrefsDefinition: Definition<AxonPrefs> = {
        AxonPrefs(
            get()
        )
    }
    factory(definition = axonPrefsDefinition)

    val stepFactoryDefinition: Definition<StepFactory> = {
        StepFactory(
            get()
        )
    }
    factory(definition = stepFactoryDefinition)

    val googleFitPreferencesDefinition: Definition<GoogleFitPreferences> = {
        GoogleFitPreferences(
            get()
        )
    }
    factory(definition = googleFitPreferencesDefinition)

    val googleFitUtilsDefinition: Definition<GoogleFitUtils> = {
        GoogleFitUtils(get(), get(), get())
    }
    factory(definition = googleFitUtilsDefinition)

    val googleFitDataReaderDefinition: Definition<GoogleFitDataReader> = {
        GoogleFitDataReader(
            get(),
            get(),
            get(),
            get()
        )
    }
    factory(definition = googleFitDataReaderDefinition)

    val googleFitDataWriterDefinition: Definition<GoogleFitDataWriter> = {
        GoogleFitDataWriter(
            get(),
            get()
        )
    }
    factory(definition = googleFitDataWriterDefinition)

    val taskActivityHelperDefinition: Definition<TaskActivityHelper> = {
        TaskActivityHelper(get(), get())
    }
    factory(definition = taskActivityHelperDefinition)

    val responseConverterDefinition: Definition<ResponseConverter> = {
        ResponseConverter(
            get()
        )
    }
    factory(definition = responseConverterDefinition)

    val pendingResponseDelegateDefinition: Definition<PendingResponseDelegate> = {
        PendingResponseDelegate(
            get()
        )
    }
    factory(definition = pendingResponseDelegateDefinition)

    val modelMapperDefinition: Definition<ModelMapper> = {
        ModelMapper(
            get()
        )
    }
    factory(definition = modelMapperDefinition)

    val errorMessageRepositoryDefinition: Definition<ErrorMessageRepository> = {
        ErrorMessageRepository(
            get(),
            get()
        )
    }
    // The localization-related types from here (ErrorMessageRepository, LocalizationHelper,
    // LocalizationUtils) are singles, so every consumer sees the same instance.
    single(definition = errorMessageRepositoryDefinition)

    val localizationHelperDefinition: Definition<LocalizationHelper> = {
        LocalizationHelper(
            get(),
            get(),
            get()
        )
    }
    single(definition = localizationHelperDefinition)

    val localizationUtilsDefinition: Definition<LocalizationUtils> = {
        LocalizationUtils(get())
    }
    single(definition = localizationUtilsDefinition)

    val pendingResponseDataSourceDefinition: Definition<PendingResponseDataSource> = {
        PendingResponseDataSource(
            get(),
            get(),
            get()
        )
    }
    single(definition = pendingResponseDataSourceDefinition)

    val axonUtils2Definition: Definition<AxonUtils2> = {
        AxonUtils2(get(), get(), get(), get(), get())
    }
    single(definition = axonUtils2Definition)

    // No dependencies, so this can be built before anything else in the graph is available.
    val dateTimeFormatFactoryDefinition: Definition<DateTimeFormatFactory> = {
        DateTimeFormatFactory()
    }
    single(definition = dateTimeFormatFactoryDefinition)

    val networkConnectivityManagerDefinition: Definition<NetworkConnectivityManager> = {
        NetworkConnectivityManager(get())
    }
    single(definition = networkConnectivityManagerDefinition)

    val serverToLocalDateParserDefinition: Definition<ServerToLocalDateParser> = {
        ServerToLocalDateParser(get())
    }
    single(definition = serverToLocalDateParserDefinition)

    val patientDataApiDefinition: Definition<PatientDataApi> = {
        PatientDataApi(get())
    }
    single(definition = patientDataApiDefinition)

    // factory: each lookup of GetPatientDataCommand yields a new command object. PatientDataApi,
    // PatientDataDelegate and PatientDataRepository around it are singles.
    val getPatientDataCommandDefinition: Definition<GetPatientDataCommand> = {
        GetPatientDataCommand(get())
    }
    factory(definition = getPatientDataCommandDefinition)

    val patientDataDelegateDefinition: Definition<PatientDataDelegate> = {
        PatientDataDelegate(
            get()
        )
    }
    single(definition = patientDataDelegateDefinition)

    val patientDataRepositoryDefinition: Definition<PatientDataRepository> = {
        PatientDataRepository(
            get(),
            get(),
            get(),
            get()
        )
    }
    single(definition = patientDataRepositoryDefinition)
}
