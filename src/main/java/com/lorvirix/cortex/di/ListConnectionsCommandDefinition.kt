/*
 * Builds a ListConnectionsCommand for Koin by resolving its command helper from the scope by type,
 * and ignores the definition parameters.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.connections.ListConnectionsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val ListConnectionsCommandDefinition: (Scope, DefinitionParameters) -> ListConnectionsCommand =
    { scope, _ ->
        ListConnectionsCommand(commandHelper = scope.get())
    }
