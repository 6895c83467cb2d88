/*
 * Keeps asset ETags in SharedPreferences, keyed by ETag plus filename. A changed ETag misses its
 * key, falls back to the empty default and counts as out of date.
 */
package com.lorvirix.axon.managers.assets

import android.content.SharedPreferences

class EtagsRepositoryImpl(
    private val assetsFilesEtagSharedPref: SharedPreferences
) : EtagsRepository {
    override fun clearAll() {
        assetsFilesEtagSharedPref.edit().clear().apply()
    }

    override fun saveFileEtag(filename: String, etag: String) {
        assetsFilesEtagSharedPref.edit().putString("$etag+$filename", etag).apply()
    }

    override fun isFileEtagUpToDate(filename: String, etag: String) =
        assetsFilesEtagSharedPref.getString("$etag+$filename", "") == etag
}
