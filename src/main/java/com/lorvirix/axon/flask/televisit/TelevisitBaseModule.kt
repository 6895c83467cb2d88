/*
 * Registers the televisit classes with Koin, and each one gets its constructor arguments through
 * get(). TelevisitManager and TelevisitNotificationManager are single shared instances. The intent
 * factory, message processor and service starter are built fresh on every request.
 */
package com.lorvirix.axon.flask.televisit

import org.koin.dsl.module

val televisitBaseModule = module {
    single<TelevisitManager> { TelevisitManagerImpl(get()) }
    factory { TelevisitIntentFactory(get()) }
    factory<TelevisitMessageProcessor> {
        TelevisitMessageProcessorImpl(
            context = get(),
            televisitIntentFactory = get(),
            televisitIntentServiceStarter = get(),
            preferences = get()
        )
    }
    single {
        TelevisitNotificationManager(
            context = get(),
            televisitManager = get(),
            intentFactory = get(),
            patientAppPreferences = get()
        )
    }
    factory { TelevisitIntentServiceStarter() }
}
