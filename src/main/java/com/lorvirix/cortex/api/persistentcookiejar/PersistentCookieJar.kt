/*
 * Serves OkHttp's cookies from an in-memory cache that is loaded from disk when the jar is built.
 * Each response writes its persistent cookies through to disk, and each request first removes
 * expired cookies from both stores. Both overrides are synchronized, so a prune and a save never
 * interleave.
 */
package com.lorvirix.cortex.api.persistentcookiejar

import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import com.lorvirix.cortex.api.persistentcookiejar.persistence.SharedPrefsCookiePersistor
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * A CookieJar keeping cookies in memory ([SetCookieCache]) and the persistent ones in
 * SharedPreferences ([SharedPrefsCookiePersistor]); expired cookies are dropped.
 */
class PersistentCookieJar(
        private val cache: SetCookieCache,
        private val persistor: SharedPrefsCookiePersistor
) : CookieJar {

    init {
        cache.addAll(persistor.loadAll())
    }

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cache.addAll(cookies)
        // Session cookies stay in memory only and are lost when the process ends.
        persistor.saveAll(cookies.filter { it.persistent })
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // OkHttp gives a session cookie a far-future expiresAt, so only cookies with a real expiry
        // are pruned here.
        val expired = cache.filter { it.expiresAt < now }
        cache.removeAll(expired)
        persistor.removeAll(expired)
        return cache.filter { it.matches(url) }
    }
}
