/*
 * Declares two suspend Retrofit GET calls under an organization-scoped v2 path; each call fills
 * the {org} segment from its organization argument.
 */
package com.lorvirix.axon.flask.environmentpicker.network

import com.lorvirix.axon.flask.environmentpicker.model.DemoRequest
import com.lorvirix.axon.flask.environmentpicker.model.StudiesWrapper
import retrofit2.http.GET
import retrofit2.http.Path

interface CortexService {

    @GET("/{org}/v2/routes/demo_key_provider")
    suspend fun clientKey(@Path("org") organization: String): DemoRequest

    @GET("/{org}/v2/views/c_studies")
    suspend fun studies(@Path("org") organization: String): StudiesWrapper
}
