package com.lorvirix.cortex.di

import com.lorvirix.cortex.notifications.NotificationsManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The first three arguments resolve by type; the sender id is passed as a fixed string.
 */
val NotificationsManagerDefinition: Scope.(DefinitionParameters) -> NotificationsManager = {
    NotificationsManager(get(), get(), get(), "<INSERT SENDER ID HERE>")
}
