/*
 * Builds an AssetUploader from the session info, the notification bus, a qualified HTTP client and
 * a fault helper, all taken from the Koin scope; the module registers it as a factory.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.AssetUploader
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.SessionInfo
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope

object AssetUploaderDefinition : Function2<Scope, DefinitionParameters, AssetUploader> {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): AssetUploader {
        val sessionInfo: SessionInfo = scope.get()
        val notificationBus: NotificationBus = scope.get()
        // The qualifier must match the one used for the client's registration in cortexModule; an
        // unqualified get would not resolve that named definition.
        val uploadHttpClient: OkHttpClient = scope.get(named(OK_HTTP_CLIENT_3))
        val faultHelper: FaultHelper = scope.get()

        return AssetUploader(sessionInfo, notificationBus, uploadHttpClient, faultHelper)
    }
}
