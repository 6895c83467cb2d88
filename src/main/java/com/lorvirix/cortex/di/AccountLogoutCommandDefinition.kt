/*
 * Builds an AccountLogoutCommand from three scope-resolved dependencies; the module registers it
 * as a factory, so every lookup creates a new command.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountLogoutCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountLogoutCommandDefinition : Function2<Scope, DefinitionParameters, AccountLogoutCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountLogoutCommand {
        return AccountLogoutCommand(scope.get(), scope.get(), scope.get())
    }
}
