package com.lorvirix.cortex.di

import com.lorvirix.cortex.AssetManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * All three arguments resolve by type, in AssetManager's constructor order.
 */
val AssetManagerDefinition: Scope.(DefinitionParameters) -> AssetManager = {
    AssetManager(get(), get(), get())
}
