/*
 * Supplies a new GetPatientDataCommand to Koin; the object is internal, so only code in the same
 * module can register it.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.cs.GetPatientDataCommand
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object GetPatientDataCommandProvider : ((Scope, DefinitionParameters) -> GetPatientDataCommand) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): GetPatientDataCommand {
        return GetPatientDataCommand()
    }
}
