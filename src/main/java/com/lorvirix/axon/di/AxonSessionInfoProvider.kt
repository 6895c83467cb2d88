/*
 * Builds an AxonSessionInfo for a Koin definition, resolving its three constructor arguments from
 * the scope by type and ignoring any definition parameters.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonSessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AxonSessionInfoProvider : ((Scope, DefinitionParameters) -> AxonSessionInfo) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AxonSessionInfo {
        return AxonSessionInfo(
            scope.get(),
            scope.get(),
            scope.get()
        )
    }
}
