/*
 * Creates a PatientDataRepository for Koin with its one constructor dependency looked up in the
 * scope by type; definition parameters are not read.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.cs.PatientDataRepository
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PatientDataRepositoryProvider : ((Scope, DefinitionParameters) -> PatientDataRepository) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PatientDataRepository {
        return PatientDataRepository(
                scope.get()
        )
    }
}
