/*
 * Supplies a new AxonUtils2 to a Koin definition, reading nothing from the scope or the definition
 * parameters.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.utils.AxonUtils2
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AxonUtils2Provider : ((Scope, DefinitionParameters) -> AxonUtils2) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AxonUtils2 {
        return AxonUtils2()
    }
}
