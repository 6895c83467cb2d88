/*
 * Koin definition that builds a ClearNotificationsByTypeCommand, taking its command helper from
 * the scope that does the resolving.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.notifications.ClearNotificationsByTypeCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClearNotificationsByTypeCommandDefinition : (Scope, DefinitionParameters) -> ClearNotificationsByTypeCommand {
    /**
     * The parameters are ignored, and scope.get infers the helper type from the constructor
     * argument.
     */
    override fun invoke(scope: Scope, parameters: DefinitionParameters) = ClearNotificationsByTypeCommand(commandHelper = scope.get())
}
