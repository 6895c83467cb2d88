/*
 * Koin definition for ListNotificationsCommand, constructed around the command helper resolved
 * from the scope. The parameters are unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ListNotificationsCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ListNotificationsCommandDefinition : (Scope, DefinitionParameters) -> ListNotificationsCommand {
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ListNotificationsCommand(commandHelper = scope.get())
}
