package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * The single argument resolves by type; Koin throws if no matching definition is registered.
 */
val SessionInfoDefinition: Scope.(DefinitionParameters) -> SessionInfo = {
    SessionInfo(get())
}
