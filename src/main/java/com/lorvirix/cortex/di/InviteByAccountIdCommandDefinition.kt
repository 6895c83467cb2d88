/*
 * Koin definition for InviteByAccountIdCommand, constructed with only the command helper resolved
 * from the scope. The definition parameters are not read.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.invite.InviteByAccountIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByAccountIdCommandDefinition : (Scope, DefinitionParameters) -> InviteByAccountIdCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = InviteByAccountIdCommand(
        commandHelper = scope.get()
    )
}
