package com.lorvirix.cortex.di

import com.lorvirix.cortex.event.NotificationBus
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Needs nothing from the scope; each run of this lambda creates a new bus.
 */
val NotificationBusDefinition: Scope.(DefinitionParameters) -> NotificationBus = {
    NotificationBus()
}
