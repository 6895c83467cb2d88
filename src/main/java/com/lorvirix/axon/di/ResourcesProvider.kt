/*
 * Exposes Android Resources to Koin by reading them from the Android context, which must already
 * be registered with Koin when this definition resolves.
 */
package com.lorvirix.axon.di

import android.content.res.Resources
import org.koin.android.ext.koin.androidContext
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResourcesProvider : ((Scope, DefinitionParameters) -> Resources) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): Resources {
        return scope.androidContext().resources
    }
}
