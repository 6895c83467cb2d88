package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CommandHelper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * Each argument resolves by type except the third, which needs the Gson instance registered under
 * the name "gson".
 */
val CommandHelperDefinition: Scope.(DefinitionParameters) -> CommandHelper = {
    CommandHelper(get(), get(), get(named("gson")), get(), get(), get(), get(), get())
}
