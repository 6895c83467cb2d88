/*
 * Keeps cookies in a private preference file, one string entry per cookie under the cache's key.
 * Loading rebuilds each cookie by parsing its stored Set-Cookie text against the URL taken from
 * the key.
 */
package com.lorvirix.cortex.api.persistentcookiejar.persistence

import android.content.Context
import com.lorvirix.cortex.api.persistentcookiejar.cache.SetCookieCache
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Keeps cookies in SharedPreferences, each under "scheme://domain/path|name" as its Set-Cookie text.
 */
class SharedPrefsCookiePersistor(context: Context) {

    private val preferences = context.getSharedPreferences("CookiePersistence", Context.MODE_PRIVATE)

    fun loadAll(): List<Cookie> = preferences.all.mapNotNull { (key, value) ->
        val url = key.substringBefore("|").toHttpUrlOrNull() ?: return@mapNotNull null
        // Cookie.parse returns null for text it cannot read or a domain that does not match the
        // URL, and mapNotNull drops those.
        Cookie.parse(url, value as? String ?: return@mapNotNull null)
    }

    fun saveAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.putString(SetCookieCache.key(it), it.toString()) }
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply()
    }

    fun removeAll(cookies: Collection<Cookie>) {
        val editor = preferences.edit()
        cookies.forEach { editor.remove(SetCookieCache.key(it)) }
        editor.apply()
    }
}
