/*
 * Creates a NetworkConnectivityManager for Koin, passing it the single dependency that the scope
 * resolves from the manager's constructor parameter type.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object NetworkConnectivityManagerProvider : ((Scope, DefinitionParameters) -> NetworkConnectivityManager) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): NetworkConnectivityManager {
        return NetworkConnectivityManager(scope.get())
    }
}
