package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.helpers.FaultHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The Gson argument comes from the "gson"-named definition; the first argument resolves by type.
 */
val FaultHelperDefinition: Scope.(DefinitionParameters) -> FaultHelper = {
    FaultHelper(get(), get(named("gson")))
}
