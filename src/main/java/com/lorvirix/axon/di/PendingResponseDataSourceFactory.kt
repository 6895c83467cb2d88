/*
 * Creates the PendingResponseDataSource from the context, session info and ModelMapper in the Koin
 * scope, plus a passphrase taken from the Cryptor.
 */
package com.lorvirix.axon.di

import android.content.Context
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.storage.response.ModelMapper
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.cortex.crypto.Cryptor
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object PendingResponseDataSourceFactory : ((Scope, DefinitionParameters) -> PendingResponseDataSource) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): PendingResponseDataSource {
        // passphrase() is called once, while this factory runs, and its result is passed in rather
        // than the Cryptor itself.
        return PendingResponseDataSource(scope.get<Context>(), scope.get<Cryptor>().passphrase(), scope.get<AxonSessionInfo>(), scope.get<ModelMapper>())
    }
}
