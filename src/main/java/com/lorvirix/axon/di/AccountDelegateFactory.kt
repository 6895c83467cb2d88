/*
 * Builds the account delegate for Koin by pulling nine collaborators out of the given scope and
 * passing them positionally to AccountDelegateImpl, so callers depend only on the AccountDelegate
 * interface.
 */
package com.lorvirix.axon.di

import android.content.Context
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.delegates.AccountDelegateImpl
import com.lorvirix.axon.managers.assets.EtagsRepository
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object AccountDelegateFactory : ((Scope, DefinitionParameters) -> AccountDelegate) {

    override fun invoke(scope: Scope, parameters: DefinitionParameters): AccountDelegate {
        // Each scope.get resolves its type from the Koin scope, left to right, and throws if no
        // definition exists for that type; the argument order must match the AccountDelegateImpl
        // constructor.
        return AccountDelegateImpl(scope.get<Context>(), scope.get<AxonSessionInfo>(), scope.get<GoogleFitUploader>(), scope.get<MdCortex>(), scope.get<CortexUtils>(), scope.get<CortexParser>(), scope.get<NotificationBus>(), scope.get<AxonUtils2>(), scope.get<EtagsRepository>())
    }
}
