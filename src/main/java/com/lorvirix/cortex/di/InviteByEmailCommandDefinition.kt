/*
 * Koin definition for InviteByEmailCommand, built on each invoke around the command helper
 * resolved from the given scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.invite.InviteByEmailCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object InviteByEmailCommandDefinition : (Scope, DefinitionParameters) -> InviteByEmailCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = InviteByEmailCommand(
        commandHelper = scope.get()
    )
}
