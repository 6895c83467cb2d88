/*
 * Provides a new ResponseConverter on each run with no dependencies;
 * PendingResponseDelegateFactory requests a ResponseConverter from the scope.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.managers.response.ResponseConverter
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ResponseConverterFactory : ((Scope, DefinitionParameters) -> ResponseConverter) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ResponseConverter {
        return ResponseConverter()
    }
}
