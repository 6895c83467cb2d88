/*
 * Builds an AccountLoginCommand from three dependencies resolved by constructor parameter type;
 * because the module registers it as a factory, each lookup gets a new command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLoginCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountLoginCommandDefinition : Function2<Scope, DefinitionParameters, AccountLoginCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountLoginCommand {
        return AccountLoginCommand(scope.get(), scope.get(), scope.get())
    }
}
