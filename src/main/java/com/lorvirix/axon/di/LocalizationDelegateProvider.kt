/*
 * Builds a LocalizationDelegateImpl and exposes it only through the LocalizationDelegate
 * interface.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.delegates.LocalizationDelegate
import com.lorvirix.axon.delegates.LocalizationDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object LocalizationDelegateProvider : ((Scope, DefinitionParameters) -> LocalizationDelegate) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LocalizationDelegate {
        // Koin infers each of the seven lookups from the matching constructor parameter type, so
        // the scope needs a binding for every one of those types before this runs.
        return LocalizationDelegateImpl(
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
