/*
 * Configures the OkHttp client used for API calls. A HeaderInterceptor sees every request, and
 * cookies are held by a PersistentCookieJar backed by a SetCookieCache and a
 * SharedPrefsCookiePersistor. Connect, write and read each time out after 30 seconds.
 */
package com.lorvirix.cortex.di

import android.app.Application
import com.lorvirix.cortex.api.HeaderInterceptor
import com.lorvirix.cortex.api.persistentcookiejar.PersistentCookieJar
import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import com.lorvirix.cortex.api.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

object OkHttpClientDefinition : (Scope, DefinitionParameters) -> OkHttpClient {
    override fun invoke(scope: Scope, parameters: DefinitionParameters): OkHttpClient {
        //setup cookie jar
        return OkHttpClient.Builder().apply {
            // The interceptor's one dependency is resolved from the scope by type.
            addInterceptor(HeaderInterceptor(scope.get()))
            // The persistor gets the Application, named as an explicit type argument, as its
            // Android context.
            cookieJar(PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(scope.get<Application>())))

        }.connectTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS).build()
    }
}
