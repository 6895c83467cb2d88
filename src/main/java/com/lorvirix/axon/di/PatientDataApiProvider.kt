/*
 * Builds the Retrofit client for PatientDataApi, taking its base URL from the session config and
 * reusing the okHttpClient3 and gson instances registered in the scope.
 */
package com.lorvirix.axon.di

import com.lorvirix.axon.cs.PatientDataApi
import com.lorvirix.cortex.model.SessionInfo
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

internal object PatientDataApiProvider: ((Scope, DefinitionParameters) -> PatientDataApi) {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): PatientDataApi {
        // A baseUrl B with orgName O gives "B/O/v2/"; the trailing slash lets Retrofit resolve
        // relative endpoint paths, and a null config stops creation with IllegalStateException.
        val remoteUrl = scope.get<SessionInfo>().config?.let {
            "${it.baseUrl}/${it.orgName}/v2/"
        } ?: throw IllegalStateException("Cortex not initialized yet, you need to call #initialize() first.")

        // Both lookups use qualifier names, so they must match the names under which those
        // definitions were registered.
        return Retrofit.Builder()
                .client(scope.get(named("okHttpClient3")))
                .baseUrl(remoteUrl)
                .addConverterFactory(GsonConverterFactory.create(scope.get(named("gson"))))
                .build().create(PatientDataApi::class.java)
    }
}
