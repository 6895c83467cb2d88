/*
 * Creates a PatientDataDelegateImpl behind the PatientDataDelegate interface, giving it one
 * dependency resolved from the scope by its constructor parameter type; definition parameters are
 * ignored.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.cs.PatientDataDelegate
import com.lorvirix.axon.cs.PatientDataDelegateImpl
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PatientDataDelegateProvider : ((Scope, DefinitionParameters) -> PatientDataDelegate) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PatientDataDelegate {
        return PatientDataDelegateImpl(
                scope.get()
        )
    }
}
