/*
 * Builds a RejectConnectionCommand for Koin by resolving its command helper from the scope by
 * type, and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.RejectConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val RejectConnectionCommandDefinition: (Scope, DefinitionParameters) -> RejectConnectionCommand =
    { scope, _ ->
        RejectConnectionCommand(commandHelper = scope.get())
    }
