/*
 * Builds the PendingResponseDelegate, which combines both session types, the pending response
 * store, an object factory, the response converter and the cortex and Axon helpers, all resolved
 * from the Koin scope.
 */
package com.lorvirix.axon.di

import android.content.Context
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.managers.response.PendingResponseDelegate
import com.lorvirix.axon.managers.response.ResponseConverter
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Declared internal, so only code in the same module can reference this factory directly.
 */
internal object PendingResponseDelegateFactory : ((Scope, DefinitionParameters) -> PendingResponseDelegate) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): PendingResponseDelegate {
        // AxonSessionInfo and SessionInfo are distinct types resolved by separate definitions; the
        // nine arguments are positional and must follow the constructor order.
        return PendingResponseDelegate(scope.get<Context>(), scope.get<AxonSessionInfo>(), scope.get<SessionInfo>(), scope.get<PendingResponseDataSource>(), scope.get<AxonObjectFactory>(), scope.get<ResponseConverter>(), scope.get<CortexParser>(), scope.get<CortexUtils>(), scope.get<AxonUtils2>())
    }
}
