/*
 * Builds an AccountDelegateImpl from one scope-resolved dependency and returns it typed as
 * AccountDelegate, so the module's single is registered under that interface.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.account.AccountDelegateImpl
import com.lorvirix.cortex.api.commands.delegates.AccountDelegate
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountDelegateDefinition : Function2<Scope, DefinitionParameters, AccountDelegate> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountDelegate {
        return AccountDelegateImpl(scope.get())
    }
}
