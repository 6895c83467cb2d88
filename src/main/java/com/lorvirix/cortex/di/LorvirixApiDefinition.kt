/*
 * Builds the Retrofit implementation of LorvirixApi from the session configuration, so it can be
 * resolved only once SessionInfo holds a config.
 */
package com.lorvirix.cortex.di

import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object LorvirixApiDefinition : (Scope, DefinitionParameters) -> LorvirixApi {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): LorvirixApi {
        // Throws instead of building a client that has no base URL or organisation to target.
        val config = scope.get<SessionInfo>().config
                ?: throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")
        // With baseUrl X and orgName Y this gives X/Y/v2/; Retrofit needs the trailing slash so
        // that relative endpoint paths resolve beneath it.
        val baseUrl = "${config.baseUrl}/${config.orgName}/v2/"
        // Uses the OkHttp client and the Gson instance registered under the names okHttpClient3
        // and gson.
        return Retrofit.Builder()
                .client(scope.get(named("okHttpClient3")))
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create(scope.get(named("gson"))))
                .build().create(LorvirixApi::class.java)
    }
}
