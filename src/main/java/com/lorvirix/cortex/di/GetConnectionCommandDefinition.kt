/*
 * Builds a GetConnectionCommand by resolving its command helper from the scope by type, and
 * ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.GetConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val GetConnectionCommandDefinition: (Scope, DefinitionParameters) -> GetConnectionCommand =
    { scope, _ ->
        GetConnectionCommand(commandHelper = scope.get())
    }
