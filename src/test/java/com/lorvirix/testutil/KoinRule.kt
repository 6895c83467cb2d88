/*
 * Gives each test a fresh Koin container: before starts Koin with the Robolectric application and
 * the rule's modules, and after stops it.
 */
package com.lorvirix.testutil

import org.junit.rules.ExternalResource
import org.koin.android.ext.koin.androidContext
import org.koin.core.KoinApplication
import org.koin.core.context.startKoin
import org.koin.core.context.stopKoin
import org.koin.core.module.Module
import org.robolectric.RuntimeEnvironment

/**
 * Starts Koin with the given modules and the Robolectric application context before each test
 * (as FlaskApplication does), and stops it after. The device key store the app's Cryptor needs is
 * stood in by [FakeAndroidKeyStore].
 */
class KoinRule(private vararg val modules: Module) : ExternalResource() {

    lateinit var koinApplication: KoinApplication
        private set

    override fun before() {
        // Installed before Koin starts, so modules that create keys while Koin starts find the
        // provider.
        FakeAndroidKeyStore.install()
        // Clears any container still running, because startKoin throws when one is already
        // started.
        stopKoin()
        koinApplication = startKoin {
            androidContext(RuntimeEnvironment.getApplication())
            modules(modules.toList())
        }
    }

    override fun after() {
        stopKoin()
    }
}
