/*
 * Builds a CreateConnectionCommand for Koin by resolving its command helper from the scope by
 * type, and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.CreateConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val CreateConnectionCommandDefinition: (Scope, DefinitionParameters) -> CreateConnectionCommand =
    { scope, _ ->
        CreateConnectionCommand(commandHelper = scope.get())
    }
