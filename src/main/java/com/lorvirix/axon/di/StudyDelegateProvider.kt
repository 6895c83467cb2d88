/*
 * Builds a StudyDelegateImpl and exposes it only through the StudyDelegate interface.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.delegates.StudyDelegate
import com.lorvirix.axon.delegates.StudyDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object StudyDelegateProvider : ((Scope, DefinitionParameters) -> StudyDelegate) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): StudyDelegate {
        // Each of the ten dependencies is resolved by the type of its matching constructor
        // parameter; a missing binding for any one makes Koin throw when this delegate is
        // requested.
        return StudyDelegateImpl(
            scope.get(),
            scope.get(),
            scope.get(),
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
