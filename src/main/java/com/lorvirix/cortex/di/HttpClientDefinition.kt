/*
 * Creates the HttpClient by resolving all seven of its dependencies from the Koin scope.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.HttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object HttpClientDefinition : (Scope, DefinitionParameters) -> HttpClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): HttpClient {
        // The third argument is the instance registered under the name "gson"; the other six
        // resolve by type alone.
        return HttpClient(scope.get(), scope.get(), scope.get(named("gson")), scope.get(), scope.get(), scope.get(), scope.get())
    }
}
