/*
 * Registers the Koin bindings for the tasks screen: two view models whose constructor arguments
 * are all resolved from the container with get(), and one shared SharedTaskHolder singleton.
 */
package com.lorvirix.axon.flask.ui.tasks

import com.lorvirix.axon.flask.ui.tasks.consent.ConsentCompleteViewModel
import com.lorvirix.axon.ui.taskrunner.SharedTaskHolder
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val tasksModule = module {

    viewModel { TasksViewModel(get(), get(), get(), get(), get(), get(), get()) }
    viewModel { ConsentCompleteViewModel(get(), get(), get()) }

    single { SharedTaskHolder() }

}
