/*
 * Koin definition for ClearNotificationsCommand. Each invoke builds a new command around the
 * command helper resolved from the given scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClearNotificationsCommandDefinition : (Scope, DefinitionParameters) -> ClearNotificationsCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ClearNotificationsCommand(commandHelper = scope.get())
}
