/*
 * Builds a ModelMapper bound to the AxonSessionInfo from the Koin scope;
 * PendingResponseDataSourceFactory requests this mapper when it builds the pending response store.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.storage.response.ModelMapper
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object ModelMapperFactory : ((Scope, DefinitionParameters) -> ModelMapper) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): ModelMapper {
        return ModelMapper(scope.get<AxonSessionInfo>())
    }
}
