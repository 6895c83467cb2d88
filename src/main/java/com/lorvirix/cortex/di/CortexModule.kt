/*
 * Declares the dependency graph for the Cortex client as a Koin module body: JSON tooling,
 * session, asset, schema and bundle managers, the HTTP layer, API commands grouped by area with
 * their delegates, and encryption. Running the block builds nothing; each definition only records
 * how to build a type, and Koin builds it on first resolution, filling each get() by type or,
 * where a name is given, by that qualifier. Singles are shared for the container's lifetime, while
 * factories return a new object on every resolution, so each command is short-lived while
 * delegates, the HTTP client, the parser and the managers are shared. Because resolution is lazy,
 * a definition may use types declared further down the block.
 */
package com.lorvirix.cortex.di

import android.content.Context
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.lorvirix.cortex.AssetManager
import com.lorvirix.cortex.ClassContextMapper
import com.lorvirix.cortex.FileManager
import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.HttpClient
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.api.commands.account.AccountActivationCommand
import com.lorvirix.cortex.api.commands.account.AccountDelegateImpl
import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand
import com.lorvirix.cortex.api.commands.account.GetCurrentAccountCommand
import com.lorvirix.cortex.api.commands.account.RegisterAccountCommand
import com.lorvirix.cortex.api.commands.account.RequestPasswordResetCommand
import com.lorvirix.cortex.api.commands.account.ResendAccountVerificationCommand
import com.lorvirix.cortex.api.commands.account.ResetPasswordCommand
import com.lorvirix.cortex.api.commands.account.UpdateAccountCommand
import com.lorvirix.cortex.api.commands.account.UpdatePasswordCommand
import com.lorvirix.cortex.api.commands.connections.AcceptConnectionCommand
import com.lorvirix.cortex.api.commands.connections.ConnectionDelegateImpl
import com.lorvirix.cortex.api.commands.connections.CreateConnectionCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionCreatorThumbnailCommand
import com.lorvirix.cortex.api.commands.connections.GetConnectionTargetThumbnailCommand
import com.lorvirix.cortex.api.commands.connections.ListConnectionsCommand
import com.lorvirix.cortex.api.commands.connections.RejectConnectionCommand
import com.lorvirix.cortex.api.commands.connections.RemoveConnectionCommand
import com.lorvirix.cortex.api.commands.delegates.AccountDelegate
import com.lorvirix.cortex.api.commands.delegates.ConnectionDelegate
import com.lorvirix.cortex.api.commands.delegates.InviteDelegate
import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.api.commands.invite.InviteByAccountIdCommand
import com.lorvirix.cortex.api.commands.invite.InviteByEmailCommand
import com.lorvirix.cortex.api.commands.invite.InviteByTeamIdCommand
import com.lorvirix.cortex.api.commands.invite.InviteDelegateImpl
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsByTypeCommand
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsCommand
import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
import com.lorvirix.cortex.api.commands.notifications.NotificationDelegateImpl
import com.lorvirix.cortex.api.commands.objects.CreateListObjectCommand
import com.lorvirix.cortex.api.commands.objects.CreateObjectCommand
import com.lorvirix.cortex.api.commands.objects.DeleteObjectCommand
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.api.commands.objects.ListObjectsCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.commands.org.GetOrgBundleCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand
import com.lorvirix.cortex.api.commands.org.OrgDelegateImpl
import com.lorvirix.cortex.api.commands.org.UpdateOrgCommand
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.crypto.Cryptor
import com.lorvirix.cortex.crypto.CryptorImpl
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.bundle.BundleManager
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.cortex.notifications.NotificationsManager
import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * The type is a lambda with receiver on Module, so these definitions are registered only when the
 * lambda is invoked on a Koin Module. Definitions written as single<T> are registered under T
 * only, so MdCortex, Cryptor and the five delegate interfaces have to be requested by interface
 * rather than by their implementing class. The three calls ending in Definition receive the
 * resolving Scope and the ParametersHolder; because they are singles, parameters are read only on
 * the first resolution, and later callers get the cached instance whatever they pass. Each
 * unqualified get() needs a definition of that type in the container, or Koin throws when the
 * dependent object is first built.
 */
val cortexModule: Module.() -> Unit = {

    single { GsonBuilder() }
    single { CortexParser() }
    single { CortexUtils() }
    single(named("gson")) { get<GsonBuilder>().create() }
    single { JsonParser() }
    single(named("prettyGson")) { get<GsonBuilder>().setPrettyPrinting().create() }

    single { SessionInfo(get()) }
    single { NotificationsManagerDefinition(this, it) }
    single { AssetManager(get(), get(), get()) }
    single<MdCortex> { CortexClientDefinition(this, it) }
    single { SchemaManager(get(named("appFilesFolder"))) }
    single { ClassContextMapper() }

    factory { FileManager(get(), get()) }
    factory { AssetUploader(get(), get(), get(named("okHttpClient3")), get()) }
    factory(named("appFilesFolder")) {
        // This is a factory, so filesDir is read again on every resolution, and it needs a Context
        // that can be resolved from the same container. SchemaManager and BundleManager are
        // singles, so each keeps the directory it received when it was first built. This directory
        // and the OkHttpClient below are requested only by their names, appFilesFolder and
        // okHttpClient3. That OkHttpClient is built with library defaults.
        get<Context>().filesDir
    }

    single<AccountDelegate> { AccountDelegateImpl(get()) }
    factory { AccountActivationCommand(get()) }
    factory { AccountLoginCommand(get(), get(), get()) }
    factory { AccountLogoutCommand(get(), get(), get()) }
    factory { GetCurrentAccountCommand(get(), get()) }
    factory { RegisterAccountCommand(get(), get(), get(), get()) }
    factory { RequestPasswordResetCommand(get(), get()) }
    factory { ResendAccountVerificationCommand(get()) }
    factory { ResetPasswordCommand(get()) }
    factory { UpdateAccountCommand(get(), get(), get()) }
    factory { UpdatePasswordCommand(get()) }

    single<ConnectionDelegate> { ConnectionDelegateImpl() }
    factory { AcceptConnectionCommand(get()) }
    factory { CreateConnectionCommand(get()) }
    factory { GetConnectionCommand(get()) }
    factory { GetConnectionCreatorThumbnailCommand(get(), get()) }
    factory { GetConnectionTargetThumbnailCommand(get(), get()) }
    factory { ListConnectionsCommand(get()) }
    factory { RejectConnectionCommand(get()) }
    factory { RemoveConnectionCommand(get()) }

    single<InviteDelegate> { InviteDelegateImpl() }
    factory { InviteByAccountIdCommand(get()) }
    factory { InviteByEmailCommand(get()) }
    factory { InviteByTeamIdCommand(get()) }

    factory { DownloadFileCommand(get()) }
    factory { DownloadImageCommand(get(), get()) }
    factory { UploadImageCommand(get()) }
    factory { ContentDownloaderCommand(get(), get()) }

    single<NotificationDelegate> { NotificationDelegateImpl() }
    factory { ClearNotificationsByTypeCommand(get()) }
    factory { ClearNotificationsCommand(get()) }
    factory { ListNotificationsCommand(get()) }

    factory { CreateListObjectCommand(get(), get()) }
    factory { CreateObjectCommand(get()) }
    factory { DeleteObjectCommand(get()) }
    factory { GetObjectCommand(get(), get(), get(), get()) }
    factory { ListObjectsCommand(get()) }
    factory { UpdateObjectCommand(get()) }

    single<OrgDelegate> { OrgDelegateImpl() }
    factory { GetOrgBundleCommand(get(), get()) }
    factory { GetOrgCommand(get(), get()) }
    factory { GetOrgPublicInfoCommand(get()) }
    factory { GetOrgSchemasCommand(get()) }
    factory { UpdateOrgCommand(get(), get()) }

    single(named("okHttpClient3")) { OkHttpClient.Builder().build() }
    single { HttpClient(get(), get(), get(named("gson")), get(), get(), get(), get()) }
    single { LorvirixApiDefinition(this, it) }
    single { CommandHelper(get(), get(), get(named("gson")), get(), get(), get(), get(), get()) }
    single { BundleManager(get(), get(), get(), get(named("appFilesFolder"))) }
    factory { FaultHelper(get(), get(named("gson"))) }
    single { NotificationBus() }
    single<Cryptor> { CryptorImpl(get()) }
}
