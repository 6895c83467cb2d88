/*
 * Builds an AcceptConnectionCommand for Koin by resolving its command helper from the scope by
 * type, and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.AcceptConnectionCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val AcceptConnectionCommandDefinition: (Scope, DefinitionParameters) -> AcceptConnectionCommand =
    { scope, _ ->
        AcceptConnectionCommand(commandHelper = scope.get())
    }
