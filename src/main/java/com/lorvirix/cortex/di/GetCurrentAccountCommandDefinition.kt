/*
 * Builds a GetCurrentAccountCommand from two scope-resolved dependencies; registered as a factory,
 * so each lookup creates a new command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.GetCurrentAccountCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object GetCurrentAccountCommandDefinition : Function2<Scope, DefinitionParameters, GetCurrentAccountCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetCurrentAccountCommand {
        return GetCurrentAccountCommand(scope.get(), scope.get())
    }
}
