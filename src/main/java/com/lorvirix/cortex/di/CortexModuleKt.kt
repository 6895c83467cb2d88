/*
 * Declares the Koin module that wires the Cortex SDK together: qualifier names, HTTP and JSON
 * infrastructure, managers, delegates, per-call command factories and the client itself. Every
 * entry hands its Koin scope and parameters to a Function2 definition object, which pulls its own
 * dependencies from that scope. Singles hold shared state such as session info, the HTTP clients
 * and the delegates, while commands, helpers and builders are factories created afresh on each
 * lookup.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CortexClient
import com.lorvirix.cortex.api.MdCortex
import java.io.File
import android.app.Application
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * These strings are qualifiers passed to named(); a lookup must use the same constant as its
 * registration, or Koin will not match it.
 */
const val KOIN_APP_FILES_FOLDER = "appFilesFolder"
const val KOIN_GSON = "gson"
const val KOIN_PRETTY_GSON = "prettyGson"
const val OK_HTTP_CLIENT_3 = "okHttpClient3"

val cortexModule = module {

    // This File and the unqualified File factory below both resolve to the Application's filesDir;
    // the qualifier lets SchemaManagerDefinition request this one explicitly.
    factory<File>(named(KOIN_APP_FILES_FOLDER)) { get<Application>().filesDir }

    // Calling a definition object directly is the same as calling invoke on it; both forms appear
    // in this module.
    single { NotificationBusDefinition(this, it) }

    /**
     * API Client building stuff
     */
    // Carries the client key, the CSRF token and the cookies (HeaderInterceptor, cookie jar).
    // AssetUploader and HttpClient ask for this one by name.
    single(named(OK_HTTP_CLIENT_3)) { OkHttpClientDefinition(this, it) }
    single { LorvirixApiDefinition(this, it) }

    // Registered as a factory, so each get creates a new builder, and whatever one consumer adds
    // to it does not reach another consumer's builder.
    factory { GsonBuilderDefinition.invoke(this, it) }
    single(named(KOIN_GSON)) { GsonDefinition(this, it) }
    // a Gson instance for nice logging
    single(named(KOIN_PRETTY_GSON)) { PrettyGsonDefinition(this, it) }
    single { JsonParserDefinition(this, it) }
    // A new AssetUploader is built on each request, yet it shares the single SessionInfo and
    // NotificationBus with the rest of the module.
    factory { AssetUploaderDefinition.invoke(this, it) }

    // Unqualified File lookups resolve here, while named(KOIN_APP_FILES_FOLDER) lookups resolve to
    // the definition above.
    factory<File> { FilesDirDefinition.invoke(this, it) }

    // manages file related features
    factory { FileManagerDefinition.invoke(this, it) }

    single { ClassContextMapperDefinition.invoke(this, it) }

    // parse Cortex retrieved models
    single { CortexParserDefinition.invoke(this, it) }
    single { CortexUtilsDefinition(this, it) }
    single { SessionInfoDefinition(this, it) }
    single { AssetManagerDefinition(this, it) }
    single { CryptorDefinition(this, it) }
    single { BundleManagerDefinition(this, it) }
    // FaultHelper is a factory, so each consumer, such as AssetUploader, gets its own instance.
    factory { FaultHelperDefinition(this, it) }
    single { CommandHelperDefinition(this, it) }

    // manage schemas features
    single { SchemaManagerDefinition.invoke(this, it) }

    // notifications manager
    single { NotificationsManagerDefinition(this, it) }

    // Each implementation is bound to its interface type, so get<NotificationDelegate>() and
    // similar lookups return these singles.
    single { NotificationDelegateDefinition(this, it) }
    single { OrgDelegateDefinition(this, it) }
    single { InviteDelegateDefinition(this, it) }
    single { ConnectionDelegateDefinition(this, it) }
    // Its definition object declares AccountDelegate as the return type, so that is the type this
    // single is registered under.
    single { AccountDelegateDefinition.invoke(this, it) }

    // Commands are factories, so every get returns a fresh command whose dependencies are the
    // shared singles.
    factory { AccountActivationCommandDefinition.invoke(this, it) }
    factory { AccountLoginCommandDefinition.invoke(this, it) }
    factory { AccountLogoutCommandDefinition.invoke(this, it) }
    factory { GetCurrentAccountCommandDefinition.invoke(this, it) }
    factory { RegisterAccountCommandDefinition(this, it) }
    factory { RequestPasswordResetCommandDefinition(this, it) }
    factory { ResendAccountVerificationCommandDefinition(this, it) }
    factory { ResetPasswordCommandDefinition(this, it) }
    factory { UpdateAccountCommandDefinition(this, it) }
    factory { UpdatePasswordCommandDefinition(this, it) }

    factory { AcceptConnectionCommandDefinition(this, it) }
    factory { CreateConnectionCommandDefinition(this, it) }
    factory { GetConnectionCommandDefinition(this, it) }
    factory { GetConnectionCreatorThumbnailCommandDefinition(this, it) }
    factory { GetConnectionTargetThumbnailCommandDefinition(this, it) }
    factory { ListConnectionsCommandDefinition(this, it) }
    factory { RejectConnectionCommandDefinition(this, it) }
    factory { RemoveConnectionCommandDefinition(this, it) }

    factory { InviteByAccountIdCommandDefinition(this, it) }
    factory { InviteByEmailCommandDefinition(this, it) }
    factory { InviteByTeamIdCommandDefinition(this, it) }

    factory { DownloadFileCommandDefinition(this, it) }
    factory { DownloadImageCommandDefinition(this, it) }
    factory { UploadImageCommandDefinition(this, it) }
    factory { ContentDownloaderCommandDefinition(this, it) }

    factory { ClearNotificationsByTypeCommandDefinition(this, it) }
    factory { ClearNotificationsCommandDefinition(this, it) }
    factory { ListNotificationsCommandDefinition(this, it) }

    factory { CreateListObjectCommandDefinition(this, it) }
    factory { CreateObjectCommandDefinition(this, it) }
    factory { DeleteObjectCommandDefinition(this, it) }
    factory { GetObjectCommandDefinition(this, it) }
    factory { ListObjectsCommandDefinition(this, it) }
    factory { UpdateObjectCommandDefinition(this, it) }

    factory { GetOrgBundleCommandDefinition(this, it) }
    factory { GetOrgCommandDefinition(this, it) }
    factory { GetOrgPublicInfoCommandDefinition(this, it) }
    factory { GetOrgSchemasCommandDefinition(this, it) }
    factory { UpdateOrgCommandDefinition(this, it) }

    // A single, built on first lookup and then reused.
    single { HttpClientDefinition.invoke(this, it) }
    // Singles are built lazily on first get, so order within this module does not matter.
    // Resolved both as MdCortex and as CortexClient (FileUpload, the app's modules).
    single { CortexClientDefinition.invoke(this, it) as CortexClient } bind MdCortex::class

}
