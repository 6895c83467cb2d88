/*
 * Creates a UserNotificationManager for Koin, giving it the one dependency that the scope resolves
 * from the constructor's parameter type.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.notification.UserNotificationManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object UserNotificationManagerProvider : ((Scope, DefinitionParameters) -> UserNotificationManager) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): UserNotificationManager {
        return UserNotificationManager(scope.get())
    }
}
