/*
 * Keeps the current cookies in insertion order, keyed by scheme, domain, path and name. A cookie
 * whose key already exists overwrites the old one in place, and the disk store uses the same key
 * function, so the two stay in step.
 */
package com.lorvirix.cortex.api.persistentcookiejar.cache

import okhttp3.Cookie

/**
 * In-memory cookies; a cookie with the same name, domain and path replaces the stored one.
 */
class SetCookieCache : Iterable<Cookie> {

    private val cookies = LinkedHashMap<String, Cookie>()

    fun addAll(newCookies: Collection<Cookie>) {
        newCookies.forEach { cookies[key(it)] = it }
    }

    fun removeAll(old: Collection<Cookie>) {
        old.forEach { cookies.remove(key(it)) }
    }

    /**
     * Iterates a snapshot copy, so a caller may remove cookies while still holding the iterator.
     */
    override fun iterator(): Iterator<Cookie> = cookies.values.toList().iterator()

    companion object {
        fun key(cookie: Cookie): String =
                (if (cookie.secure) "https" else "http") + "://" + cookie.domain + cookie.path + "|" + cookie.name
    }
}
