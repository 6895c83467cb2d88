package com.lorvirix.cortex.di

import com.lorvirix.cortex.model.bundle.BundleManager
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

/**
 * The fourth argument is resolved by the name "appFilesFolder", not by type alone.
 */
val BundleManagerDefinition: Scope.(DefinitionParameters) -> BundleManager = {
    BundleManager(get(), get(), get(), get(named("appFilesFolder")))
}
