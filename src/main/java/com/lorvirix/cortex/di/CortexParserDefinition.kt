/*
 * Creates a CortexParser with no dependencies; the module registers it as a single.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.CortexParser
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexParserDefinition : Function2<Scope, DefinitionParameters, CortexParser> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): CortexParser {
        return CortexParser()
    }
}
