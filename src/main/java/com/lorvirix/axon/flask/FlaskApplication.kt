/*
 * Sets up the whole app when the Android process creates its application object. It starts Koin
 * dependency injection with the app's feature modules, then registers a time zone observer on the
 * process lifecycle, and then starts the App Center SDK with analytics and crash reporting. Koin
 * is started first so that any component that later calls inject(), such as the progress dialogs,
 * can resolve its dependencies.
 */
package com.lorvirix.axon.flask

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDexApplication
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.di.appModule
import com.lorvirix.axon.flask.helpers.TimeZoneObserver
import com.lorvirix.axon.flask.televisit.televisitBaseModule
import com.lorvirix.axon.flask.ui.error.errorModule
import com.lorvirix.axon.flask.ui.initialconfiguration.initialConfigurationModule
import com.lorvirix.axon.flask.ui.languageselection.languageSelectionModule
import com.lorvirix.axon.flask.ui.login.loginModule
import com.lorvirix.axon.flask.ui.main.mainModule
import com.lorvirix.axon.flask.ui.nav.navModule
import com.lorvirix.axon.flask.ui.profile.profileModule
import com.lorvirix.axon.flask.ui.resources.resourcesModule
import com.lorvirix.axon.flask.ui.reward.rewardModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.flask.ui.televisit.televisitModule
import com.lorvirix.axon.flask.ui.verification.verificationModule
import com.lorvirix.axon.flask.ui.welcome.welcomeModule
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.ui.taskrunner.taskActivityModule
import com.lorvirix.cortex.di.cortexModule
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.core.logger.EmptyLogger

/**
 * Extends MultiDexApplication so multidex support is installed before any app code runs.
 */
class FlaskApplication : MultiDexApplication() {

    /**
     * Runs once per process, before any activity, service or receiver is created.
     */
    override fun onCreate() {
        super.onCreate()
        // Koin allows only one start per process, and a second startKoin call throws, so this is
        // the single place the dependency graph is built.
        startKoin {
            EmptyLogger()
            // Binds the application context into Koin so module definitions can obtain a Context
            // from the graph.
            androidContext(this@FlaskApplication)
            // Every module listed here is loaded into the same global graph, so a type defined in
            // two of them clashes unless overriding is allowed.
            modules(
                listOf(
                    appModule,
                    initialConfigurationModule,
                    navModule,
                    loginModule,
                    welcomeModule,
                    mainModule,
                    resourcesModule,
                    tasksModule,
                    rewardModule,
                    profileModule,
                    errorModule,
                    verificationModule,
                    cortexModule,
                    axonModule,
                    languageSelectionModule,
                    taskExecutionModule,
                    taskActivityModule,
                    televisitModule,
                    televisitBaseModule
                )
            )
        }
        //automatically track change of a time zone observer
        val lifecycleOwner: LifecycleOwner = ProcessLifecycleOwner.get()
        // ProcessLifecycleOwner sends events for the app as a whole, not for each activity, so the
        // observer sees foreground and background changes once across all screens.
        lifecycleOwner.lifecycle.addObserver(TimeZoneObserver())
        //Initialise appcenter sdk
        AppCenter.start(this, getString(R.string.appcenter_secret), Analytics::class.java, Crashes::class.java)
    }
}
