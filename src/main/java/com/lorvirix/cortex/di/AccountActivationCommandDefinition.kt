/*
 * Koin definition body that builds an AccountActivationCommand from one dependency, which the
 * scope resolves by the constructor's parameter type; the parameters are ignored.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountActivationCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AccountActivationCommandDefinition : Function2<Scope, DefinitionParameters, AccountActivationCommand> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountActivationCommand {
        return AccountActivationCommand(scope.get())
    }
}
