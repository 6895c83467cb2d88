/*
 * Registers the Axon dependency graph with Koin so any component can resolve its collaborators
 * from the container. Each entry pairs a Definition lambda, which runs with the resolving Scope as
 * this and the caller's DefinitionParameters as it, with either single, which keeps one lazily
 * built instance per container, or factory, which builds a fresh instance on every request.
 * Constructor arguments come from nested get() calls, so any type named here must be resolvable,
 * from this module or another loaded one, by the time it is first requested.
 */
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
import com.lorvirix.axon.managers.assets.AxonAssetDownloader
import com.lorvirix.axon.managers.assets.EtagsRepository
import com.lorvirix.axon.managers.assets.EtagsRepositoryImpl
import com.lorvirix.axon.managers.localization.ErrorMessageRepository
import com.lorvirix.axon.managers.localization.LocalizationHelper
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.managers.notification.UserNotificationManager
import com.lorvirix.axon.managers.response.PendingResponseDelegate
import com.lorvirix.axon.managers.response.ResponseConverter
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.response.UserResponseUploader
import com.lorvirix.axon.managers.task.TaskManager
import com.lorvirix.axon.managers.task.UserTaskManager
import com.lorvirix.axon.managers.taskrunner.StepFactory
import com.lorvirix.axon.managers.taskrunner.delegate.ServerToLocalDateParser
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataReader
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitDataWriter
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermission
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPermissionDelegate
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitPreferences
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitRepository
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
 * No entry sets createdAtStart, so nothing here is built when the module loads; a missing
 * dependency only surfaces as an exception on the first get of a type that needs it.
 */
val axonModule = module {
    // Mode 0 is Context.MODE_PRIVATE, and the lambda needs a Context definition in the container,
    // which this module does not declare.
    val definition: Definition<SharedPreferences> = {
        get<Context>().getSharedPreferences("__axon__", 0)
    }
    // The qualifier keeps this preferences file apart from any unqualified SharedPreferences
    // binding: only get(eTagQualifier), as used by EtagsRepositoryImpl below, returns it, and a
    // plain get<SharedPreferences>() does not.
    val eTagQualifier = named("etag")
    single(eTagQualifier, definition = definition)

    // Provider functions such as AxonFactory receive the Scope and the parameters as they stand,
    // so values a caller supplies through parametersOf reach them unchanged.
    val mdAxonDefinition: Definition<MdAxon> = {
        AxonFactory(this, it)
    }
    single(definition = mdAxonDefinition)

    val accountDelegateDefinition: Definition<AccountDelegate> = {
        AccountDelegateFactory(this, it)
    }
    single(definition = accountDelegateDefinition)

    val studyDelegateDefinition: Definition<StudyDelegate> = {
        StudyDelegateProvider(this, it)
    }
    single(definition = studyDelegateDefinition)

    val consentDelegateDefinition: Definition<ConsentDelegate> = {
        ConsentDelegateProvider(this, it)
    }
    single(definition = consentDelegateDefinition)

    val localizationDelegateDefinition: Definition<LocalizationDelegate> = {
        LocalizationDelegateProvider(this, it)
    }
    single(definition = localizationDelegateDefinition)

    // Going through the Context means the Resources object comes from whatever Context the
    // container holds.
    val resourcesDefinition: Definition<Resources> = {
        get<Context>().resources
    }
    // override = true lets this definition replace a Resources binding already declared in a
    // loaded module, where Koin would otherwise reject the duplicate.
    single(override = true, definition = resourcesDefinition)

    val axonSessionInfoDefinition: Definition<AxonSessionInfo> = {
        AxonSessionInfoProvider(this, it)
    }
    single(definition = axonSessionInfoDefinition)

    val userNotificationManagerDefinition: Definition<UserNotificationManager> = {
        UserNotificationManagerProvider(this, it)
    }
    single(definition = userNotificationManagerDefinition)

    // Each get() is resolved by the type Kotlin infers from the TaskManager constructor parameter
    // in that position, so reordering or retyping constructor parameters changes which bindings
    // are pulled in.
    val userTaskManagerDefinition: Definition<UserTaskManager> = {
        TaskManager(get(), get(), get(), get(), get(), get(), get())
    }
    single(definition = userTaskManagerDefinition)

    // The nine arguments are likewise matched by constructor parameter type, so
    // UserResponseUploader needs every one of those types bound somewhere in the container.
    val responseUploaderDefinition: Definition<ResponseUploader> = {
        UserResponseUploader(get(), get(), get(), get(), get(), get(), get(), get(), get())
    }
    single(definition = responseUploaderDefinition)

    val googleFitUploaderDefinition: Definition<GoogleFitUploader> = {
        GoogleFitRepository(get(), get(), get(), get(), get())
    }
    // Bound under the GoogleFitUploader interface, so a request for GoogleFitRepository by its own
    // type does not resolve to this single.
    single(definition = googleFitUploaderDefinition)

    val googleFitPermissionDefinition: Definition<GoogleFitPermission> = {
        GoogleFitPermissionDelegate(get(), get(), get(), get(), get())
    }
    // Being a factory, every injection point gets its own GoogleFitPermissionDelegate, even though
    // the uploader above is shared.
    factory(definition = googleFitPermissionDefinition)

    // Because this is a single, the qualified preferences are read once, when the repository is
    // first built, and that instance is then reused.
    val etagsRepositoryDefinition: Definition<EtagsRepository> = {
        EtagsRepositoryImpl(get(eTagQualifier))
    }
    single(definition = etagsRepositoryDefinition)

    // The okHttpClient3 name must match a qualified OkHttp client defined elsewhere, and
    // generalOutputDirectory is read from the AxonSessionInfo single at build time, so each new
    // downloader keeps the value current at that moment.
    val assetDownloaderDefinition: Definition<AssetDownloader> = {
        AxonAssetDownloader(get(), get(named("okHttpClient3")), get(), get<AxonSessionInfo>().generalOutputDirectory, get(), get())
    }
    // A factory here means each request gets a new AxonAssetDownloader, so nothing held inside one
    // is shared between callers.
    factory(definition = assetDownloaderDefinition)

    val axonObjectFactoryDefinition: Definition<AxonObjectFactory> = {
        AxonObjectFactory(get(), get())
    }
    // This and the following factory bindings are rebuilt on every request, so nothing kept inside
    // an instance outlives its caller.
    factory(definition = axonObjectFactoryDefinition)

    val axonPrefsDefinition: Definition<AxonPrefs> = {
        AxonPrefs(
            get()
        )
    }
    // AxonPrefs takes one resolved argument; if that is SharedPreferences, the unqualified lookup
    // does not return the etag-qualified file declared above.
    factory(definition = axonPrefsDefinition)

    val stepFactoryDefinition: Definition<StepFactory> = {
        StepFactory(get(), get())
    }
    factory(definition = stepFactoryDefinition)

    val googleFitPreferencesDefinition: Definition<GoogleFitPreferences> = {
        GoogleFitPreferences(get(), get())
    }
    factory(definition = googleFitPreferencesDefinition)

    val googleFitUtilsDefinition: Definition<GoogleFitUtils> = {
        GoogleFitUtilsFactory(this, it)
    }
    factory(definition = googleFitUtilsDefinition)

    val googleFitDataReaderDefinition: Definition<GoogleFitDataReader> = {
        GoogleFitDataReaderFactory(this, it)
    }
    factory(definition = googleFitDataReaderDefinition)

    val googleFitDataWriterDefinition: Definition<GoogleFitDataWriter> = {
        GoogleFitDataWriterFactory(this, it)
    }
    factory(definition = googleFitDataWriterDefinition)

    val taskActivityHelperDefinition: Definition<TaskActivityHelper> = {
        TaskActivityHelperFactory(this, it)
    }
    factory(definition = taskActivityHelperDefinition)

    val responseConverterDefinition: Definition<ResponseConverter> = {
        ResponseConverterFactory(this, it)
    }
    factory(definition = responseConverterDefinition)

    val pendingResponseDelegateDefinition: Definition<PendingResponseDelegate> = {
        PendingResponseDelegateFactory(this, it)
    }
    factory(definition = pendingResponseDelegateDefinition)

    val modelMapperDefinition: Definition<ModelMapper> = {
        ModelMapperFactory(this, it)
    }
    factory(definition = modelMapperDefinition)

    val errorMessageRepositoryDefinition: Definition<ErrorMessageRepository> = {
        ErrorMessageRepositoryFactory(this, it)
    }
    // From here on, the localization, response storage and utility bindings are singles, so every
    // consumer shares one instance for the life of the container.
    single(definition = errorMessageRepositoryDefinition)

    val localizationHelperDefinition: Definition<LocalizationHelper> = {
        LocalizationHelperFactory(this, it)
    }
    single(definition = localizationHelperDefinition)

    val localizationUtilsDefinition: Definition<LocalizationUtils> = {
        LocalizationUtilsFactory(this, it)
    }
    single(definition = localizationUtilsDefinition)

    val pendingResponseDataSourceDefinition: Definition<PendingResponseDataSource> = {
        PendingResponseDataSourceFactory(this, it)
    }
    single(definition = pendingResponseDataSourceDefinition)

    val axonUtils2Definition: Definition<AxonUtils2> = {
        AxonUtils2Provider(this, it)
    }
    single(definition = axonUtils2Definition)

    val dateTimeFormatFactoryDefinition: Definition<DateTimeFormatFactory> = {
        DateTimeFormatFactory()
    }
    // The only definition in this group that builds its object directly, with no resolved
    // dependencies or parameters.
    single(definition = dateTimeFormatFactoryDefinition)

    val networkConnectivityManagerDefinition: Definition<NetworkConnectivityManager> = {
        NetworkConnectivityManagerProvider(this, it)
    }
    single(definition = networkConnectivityManagerDefinition)

    val serverToLocalDateParserDefinition: Definition<ServerToLocalDateParser> = {
        ServerToLocalDateParserProvider(this, it)
    }
    single(definition = serverToLocalDateParserDefinition)

    val patientDataApiDefinition: Definition<PatientDataApi> = {
        PatientDataApiProvider(this, it)
    }
    single(definition = patientDataApiDefinition)

    val getPatientDataCommandDefinition: Definition<GetPatientDataCommand> = {
        GetPatientDataCommandProvider(this, it)
    }
    // The command is a factory while the API, delegate and repository around it are singles, so
    // each request gets a new command but the same shared collaborators.
    factory(definition = getPatientDataCommandDefinition)

    val patientDataDelegateDefinition: Definition<PatientDataDelegate> = {
        PatientDataDelegateProvider(this, it)
    }
    single(definition = patientDataDelegateDefinition)

    val patientDataRepositoryDefinition: Definition<PatientDataRepository> = {
        PatientDataRepositoryProvider(this, it)
    }
    single(definition = patientDataRepositoryDefinition)
}
