/*
 * Builds a CortexClient from the Application and nine further dependencies resolved by constructor
 * parameter type, and returns it as MdCortex; the module casts it back so both types resolve.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.CortexClient
import com.lorvirix.cortex.api.MdCortex
import android.app.Application
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object CortexClientDefinition : Function2<Scope, DefinitionParameters, MdCortex> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): MdCortex {
        return CortexClient(
                scope.get<Application>(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get(),
                scope.get())
    }
}
