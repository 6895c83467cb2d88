/*
 * Adds the Cortex headers to every outgoing OkHttp request: Accept-Language from the session or
 * device locale, the client key from the session config, the CSRF token kept in sessionInfo, and
 * any extra session headers. Each value is read from sessionInfo at request time, so changes apply
 * to the next request.
 */
package com.lorvirix.cortex.api

import com.lorvirix.cortex.model.SessionInfo
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import java.util.Locale

/**
 * Custom Interceptor that adds headers required for Cortex API
 */
class HeaderInterceptor(private val sessionInfo: SessionInfo) : Interceptor {


    /**
     * A non-blank session locale wins, with underscores turned into hyphens ("en_US" becomes
     * "en-US"). Otherwise the default Locale is formatted: language "fr" with country "CA" gives
     * "fr-CA", no country gives "fr", and a country without a language gives just "CA".
     */
    private val locale: String?
        get() {
            if (sessionInfo.locale != null && sessionInfo.locale!!.isNotBlank()) {
                return sessionInfo.locale!!.replace("_", "-")
            } else {
                val locale = Locale.getDefault()

                val language = locale.language
                val country = locale.country

                val formatedLocale = StringBuilder()

                if (country != null && country.isNotEmpty()) {
                    if (language.isNotEmpty()) formatedLocale.append(language).append("-")
                    formatedLocale.append(country)
                } else
                    formatedLocale.append(language)

                return formatedLocale.toString()
            }
        }

    companion object {
        val CONTENT_TYPE_JSON: MediaType? = "application/json; charset=utf-8".toMediaTypeOrNull()
        const val HEADER_CSRF_KEY = "Lorvirix-Csrf-Token"
        const val HEADER_APP_KEY = "Lorvirix-Client-Key"
        const val HEADER_ACCEPT_LANGUAGE = "Accept-Language"
    }

    /**
     * header() replaces any earlier value of the same name, and sessionInfo.headers are applied
     * last, so an entry there overrides the language, client key or CSRF headers set above.
     */
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request().newBuilder()

        val locale = locale

        if (locale != null) {
            request.header(HEADER_ACCEPT_LANGUAGE, locale)
        }

        if (sessionInfo.config != null && sessionInfo.config!!.clientKey != null) {
            request.header(HEADER_APP_KEY, sessionInfo.config!!.clientKey!!)
        }

        if (sessionInfo.csrfToken != null) {
            request.header(HEADER_CSRF_KEY, sessionInfo.csrfToken!!)
        }

        val headers = sessionInfo.headers
        for ((key, value) in headers) {
            request.header(key, value)
        }

        return chain.proceed(request.build())

    }
}
