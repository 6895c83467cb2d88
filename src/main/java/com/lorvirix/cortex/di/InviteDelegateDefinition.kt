/*
 * Binds the InviteDelegate interface to an InviteDelegateImpl created with no arguments, so
 * consumers depend on the interface and nothing is resolved from the scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.delegates.InviteDelegate
import com.lorvirix.cortex.api.commands.invite.InviteDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteDelegateDefinition : (Scope, DefinitionParameters) -> InviteDelegate {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): InviteDelegate = InviteDelegateImpl()
}
