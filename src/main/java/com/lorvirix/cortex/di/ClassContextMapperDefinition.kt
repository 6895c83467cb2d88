/*
 * Creates a ClassContextMapper with no dependencies; the module registers it as a single, so one
 * instance is shared.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.ClassContextMapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ClassContextMapperDefinition : Function2<Scope, DefinitionParameters, ClassContextMapper> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): ClassContextMapper {
        return ClassContextMapper()
    }
}
