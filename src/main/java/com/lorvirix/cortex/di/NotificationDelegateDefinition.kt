/*
 * Binds NotificationDelegate to a new NotificationDelegateImpl with no dependencies. The declared
 * return type exposes only the interface to callers.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.commands.delegates.NotificationDelegate
import com.lorvirix.cortex.api.commands.notifications.NotificationDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NotificationDelegateDefinition : (Scope, DefinitionParameters) -> NotificationDelegate {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NotificationDelegate = NotificationDelegateImpl()
}
