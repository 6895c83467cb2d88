/*
 * Builds a Retrofit CortexService on an OkHttp client that reads responses as JSON with Gson. When
 * a client key is given, the client stamps that key into a header on every request.
 */
package com.lorvirix.axon.flask.environmentpicker.network

import com.lorvirix.cortex.api.HeaderInterceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Builds the picker's CortexService for https://<host>/, sending the client key in the same
 * header as the cortex client when one is given.
 */
object RetrofitFactory {

    fun cortexService(baseUrl: String, clientKey: String? = null): CortexService {
        val client = OkHttpClient.Builder()
            .apply {
                // A null or empty key adds no interceptor, so requests go out without the header.
                if (!clientKey.isNullOrEmpty()) {
                    addInterceptor { chain ->
                        chain.proceed(
                            chain.request().newBuilder()
                                .header(HeaderInterceptor.HEADER_APP_KEY, clientKey)
                                .build()
                        )
                    }
                }
            }
            .build()
        // The trailing slash keeps any path inside baseUrl as part of the base that endpoint paths
        // resolve under.
        return Retrofit.Builder()
            .baseUrl("https://$baseUrl/")
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(CortexService::class.java)
    }
}
