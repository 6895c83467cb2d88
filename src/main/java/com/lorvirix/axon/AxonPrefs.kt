/*
 * Stores the public user id and the user invitation pin as strings in the app's default shared
 * preferences. Writes go through `put`, which applies them asynchronously. Setters turn null into
 * `NULL_FIELD`, so a pin set to null later reads back as `NULL_FIELD`, not null.
 */
package com.lorvirix.axon

import android.content.Context
import android.content.SharedPreferences
import android.preference.PreferenceManager

class AxonPrefs(context: Context) {
    companion object {
        const val PUBLIC_USER_ID = "public_user_id"
        const val USER_INVITATION_PIN = "userInvitationPin"
        const val NULL_FIELD = ""
    }

    private val prefs: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

    private fun put(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    fun getPublicUserId(): String? {
        // Unlike the pin getter, this falls back to `NULL_FIELD` when the key was never written.
        return prefs.getString(PUBLIC_USER_ID, NULL_FIELD)
    }

    fun setPublicUserId(value: String?) {
        put(PUBLIC_USER_ID, value ?: NULL_FIELD)
    }

    fun getUserInvitationPin(): String? {
        return prefs.getString(USER_INVITATION_PIN, null)
    }

    fun setUserInvitationPin(value: String?) {
        put(USER_INVITATION_PIN, value ?: NULL_FIELD)
    }

    fun updatePublicUserId(id: String) {
        put(PUBLIC_USER_ID, id)
    }
}
