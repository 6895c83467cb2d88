/*
 * Koin definition for InviteByTeamIdCommand, which takes its single dependency, the command
 * helper, from the resolving scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.invite.InviteByTeamIdCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByTeamIdCommandDefinition : (Scope, DefinitionParameters) -> InviteByTeamIdCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = InviteByTeamIdCommand(
        commandHelper = scope.get()
    )
}
