/*
 * Creates a CortexUtils that has no dependencies, so both the scope and the definition parameters
 * go unused.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

val CortexUtilsDefinition: (Scope, DefinitionParameters) -> CortexUtils =
    { _, _ ->
        CortexUtils()
    }
