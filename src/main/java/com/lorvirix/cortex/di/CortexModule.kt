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
import com.lorvirix.cortex.api.commands.misc.ContentDownloaderCommand
import com.lorvirix.cortex.api.commands.misc.DownloadFileCommand
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsByTypeCommand
import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsCommand
import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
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
import com.lorvirix.cortex.api.commands.org.UpdateOrgCommand
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.crypto.Cryptor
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
 * Koin evaluates this block as the receiver of a module. A single is built once per Koin
 * container, on its first lookup. A factory builds a new instance on every lookup, so each command
 * or helper resolved from a factory holds no state from an earlier call. The delegates are
 * singles, so every caller shares one instance. The two Gson instances are kept apart by the
 * qualifiers "gson" and "prettyGson". A lookup by type alone therefore finds neither of them and
 * has to name one. The same holds for the OkHttpClient under "okHttpClient3".
 */
val cortexModule: Module.() -> Unit = {

    single { GsonBuilder() }
    single { CortexParser() }
    single { CortexUtils() }
    single(named("gson")) { get<GsonBuilder>().create() }
    single { JsonParser() }
    single(named("prettyGson")) { get<GsonBuilder>().setPrettyPrinting().create() }

    single { SessionInfo() }
    single { NotificationsManager() }
    single { AssetManager() }
    single { MdCortex() }
    single { SchemaManager() }
    single { ClassContextMapper() }

    factory { FileManager() }
    factory { AssetUploader() }
    factory(named("appFilesFolder")) {
        // This needs an Android Context registered in the same Koin container, or the lookup fails
        // when this factory runs. Because it is a factory, filesDir is read again from the Context
        // on each lookup. It is the app's private internal storage folder, which persists across
        // restarts and is removed when the app is uninstalled. Callers must ask for it by the
        // "appFilesFolder" qualifier, since it is bound only under that name.
        get<Context>().filesDir
    }

    single { AccountDelegate() }
    factory { AccountActivationCommand() }
    factory { AccountLoginCommand() }
    factory { AccountLogoutCommand() }
    factory { GetCurrentAccountCommand() }
    factory { RegisterAccountCommand() }
    factory { RequestPasswordResetCommand() }
    factory { ResendAccountVerificationCommand() }
    factory { ResetPasswordCommand() }
    factory { UpdateAccountCommand() }
    factory { UpdatePasswordCommand() }

    single { ConnectionDelegate() }
    factory { AcceptConnectionCommand(get()) }
    factory { CreateConnectionCommand() }
    factory { GetConnectionCommand() }
    factory { GetConnectionCreatorThumbnailCommand() }
    factory { GetConnectionTargetThumbnailCommand() }
    factory { ListConnectionsCommand() }
    factory { RejectConnectionCommand() }
    factory { RemoveConnectionCommand() }

    single { InviteDelegate() }
    factory { InviteByAccountIdCommand() }
    factory { InviteByEmailCommand() }
    factory { InviteByTeamIdCommand() }

    factory { DownloadFileCommand() }
    factory { DownloadImageCommand() }
    factory { UploadImageCommand() }
    factory { ContentDownloaderCommand() }

    single { NotificationDelegate() }
    factory { ClearNotificationsByTypeCommand() }
    factory { ClearNotificationsCommand() }
    factory { ListNotificationsCommand() }

    factory { CreateListObjectCommand() }
    factory { CreateObjectCommand() }
    factory { DeleteObjectCommand() }
    factory { GetObjectCommand() }
    factory { ListObjectsCommand() }
    factory { UpdateObjectCommand() }

    single { OrgDelegate() }
    factory { GetOrgBundleCommand() }
    factory { GetOrgCommand() }
    factory { GetOrgPublicInfoCommand() }
    factory { GetOrgSchemasCommand() }
    factory { UpdateOrgCommand() }

    single(named("okHttpClient3")) { OkHttpClient.Builder().build() }
    single { HttpClient() }
    single { LorvirixApi() }
    single { CommandHelper() }
    single { BundleManager() }
    factory { FaultHelper() }
    single { NotificationBus() }
    single { Cryptor() }
}
