package com.lorvirix.cortex.di

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.delegates.AccountDelegate
import com.lorvirix.cortex.api.commands.delegates.ConnectionDelegate
import com.lorvirix.cortex.api.commands.delegates.InviteDelegate
import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.contextobjects.GsonExcludeStrategy
import com.lorvirix.cortex.notifications.NotificationsManager
import java.io.File
import okhttp3.OkHttpClient
import org.koin.android.ext.koin.androidApplication
import org.koin.android.ext.koin.androidContext
import org.koin.core.qualifier.named
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Qualifier names; every named() lookup must use the same constant as the definition, or Koin
 * cannot resolve it.
 */
const val KOIN_APP_FILES_FOLDER = "appFilesFolder"
const val KOIN_GSON = "gson"
const val KOIN_PRETTY_GSON = "prettyGson"
const val OK_HTTP_CLIENT_3 = "okHttpClient3"

val cortexModule = module {

    // Factory, so filesDir is read again on each lookup. SchemaManagerDefinition looks this up by
    // KOIN_APP_FILES_FOLDER, not by the unqualified File below.
    factory<File>(named(KOIN_APP_FILES_FOLDER)) { androidApplication().filesDir }

    /**
     * Android stuff
     */
    single { SessionPersistentStore(androidContext()) }
    single { AndroidServerApiFactory() }
    // One shared bus, so AssetUploader and every other consumer see the same events.
    single { NotificationBus() }

    /**
     * API Client building stuff
     */
    single { OkHttpClient.Builder().build() as OkHttpClient } bind OkHttpClient::class
    // A second, separately built client under its own name, with its own connection pool.
    // AssetUploader asks for this one, not the unqualified client above.
    single(named(OK_HTTP_CLIENT_3)) { OkHttpClient.Builder().build() }


    // Factory because GsonBuilder is mutable: each caller gets a fresh builder, so settings one
    // caller adds never leak to another.
    factory { GsonBuilderDefinition.invoke(this, it) }
    single { RetrofitBuilderDefinition.invoke(this, it) }
    single { AssetUploaderDefinition.invoke(this, it) }

    // Unqualified File; get<File>() without a name resolves here, while named lookups use the
    // definition above.
    factory<File> { FilesDirDefinition.invoke(this, it) }

    // manages file related features
    single { FileManagerDefinition.invoke(this, it) }

    single { ClassContextMapperDefinition.invoke(this, it) }

    // parse Cortex retrieved models
    single { CortexParserDefinition.invoke(this, it) }

    // manage schemas features
    single { SchemaManagerDefinition.invoke(this, it) }

    // notifications manager
    single { NotificationsManager(androidContext(), get(), get()) }

    // a Gson instance for nice logging
    single(named(KOIN_PRETTY_GSON)) {
        // Registers none of the type adapters from GsonBuilderDefinition, so its output can differ
        // from what the parsing Gson writes.
        GsonBuilder()
                .serializeNulls()
                .setPrettyPrinting()
                .setExclusionStrategies(GsonExcludeStrategy())
                .create() as Gson
    }

    singleNamedJavaApi("accounts", AccountsApi::class.java)
    singleNamedJavaApi("media", MediaApi::class.java)
    singleNamedJavaApi("orgs", OrgsApi::class.java)
    singleNamedJavaApi("connections", ConnectionsApi::class.java)
    singleNamedJavaApi("notifications", NotificationsApi::class.java)
    singleNamedJavaApi("security", SecurityApi::class.java)
    singleNamedJavaApi("objects", ObjectsApi::class.java)
    singleNamedJavaApi("script", ScriptsApi::class.java)

    // Each implementation is bound to its interface type, so get<NotificationDelegate>() and
    // similar lookups return these singles. Constructor arguments resolve by parameter type on
    // first lookup.
    single<NotificationDelegate> { NotificationDelegateImpl(get()) }
    single<OrgDelegate> { OrgDelegateImpl(get(), get(), get(), get()) }
    single<InviteDelegate> { InviteDelegateImpl(get(), get(), get(), get()) }
    single<ConnectionDelegate> { ConnectionDelegateImpl(get(), get()) }
    single<AccountDelegate> { AccountDelegateDefinition.invoke(this, it) }
    single<CommandHelper> { CortexModuleCommandHelper(get(), get()) }

    single { AccountLogoutCommandDefinition.invoke(this, it) }

    single { AccountActivationCommandDefinition.invoke(this, it) }
    single { AccountLoginCommandDefinition.invoke(this, it) }
    single { GetCurrentAccountCommandDefinition.invoke(this, it) }

    single { HttpClientDefinition.invoke(this, it) }
    // Singles are built lazily on first get, so order within this module does not matter.
    // Everything CortexClient needs must still be declared before it is first requested.
    single { CortexClientDefinition.invoke(this, it) }

}
