/*
 * Builds a RemoveConnectionCommand for Koin by resolving its command helper from the scope by
 * type, and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.RemoveConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val RemoveConnectionCommandDefinition: (Scope, DefinitionParameters) -> RemoveConnectionCommand =
    { scope, _ ->
        RemoveConnectionCommand(commandHelper = scope.get())
    }
