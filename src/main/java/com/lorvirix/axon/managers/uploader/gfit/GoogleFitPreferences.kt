/*
 * Keeps a per-account record of Google Fit grants in SharedPreferences: which health data types
 * may be read or written, when each was first granted, whether a read grant covers historical
 * data, and a token. saveHealthTypePermissionGranted writes the type set, the historical flag and
 * a timestamp in one edit. The getters read these back, and getGoogleApiRequiredScopes turns the
 * stored sets into Google API scopes through GoogleFitUtils. Dates are written and read with the
 * same pattern.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.content.Context
import android.content.SharedPreferences

import com.google.android.gms.common.api.Scope
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.PermissionAccessType

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class GoogleFitPreferences constructor(val context: Context, val utils: GoogleFitUtils) {

    private fun getPreferences(accountId: String?): SharedPreferences {
        // Each account has its own preferences file, so account "42" reads
        // "gfituploader_preferences_42", and a null id shares "gfituploader_preferences_common".
        return context.getSharedPreferences("${GFIT_PREFERENCES_NAME}_${accountId ?: "common"}", Context.MODE_PRIVATE)
    }

    fun getGoogleApiRequiredScopes(accountId: String): List<Scope> {
        val read = getHealthTypeGrantedPermissions(accountId, PermissionAccessType.READ)
        val write = getHealthTypeGrantedPermissions(accountId, PermissionAccessType.WRITE)
        // Scopes come only from types already saved as granted, and the result is empty when the
        // options imply none.
        return utils.buildFitnessOptions(utils.dataTypesArrayFromHealthFitDataType(read), utils.dataTypesArrayFromHealthFitDataType(write)).impliedScopes ?: emptyList()
    }

    fun getHealthTypeGrantedPermissions(accountId: String, access: PermissionAccessType): List<HealthDataType> {
        // Any access other than WRITE reads the read set, stored under the "save" key.
        val set = getPreferences(accountId).getStringSet(if (access == PermissionAccessType.WRITE) GFIT_PREF_WRITE_SET else GFIT_PREF_SAVE_SET, HashSet())
        return set!!.map { HealthDataType.fromString(it)!! }
    }

    fun getToken(accountId: String): String? {
        // The token is keyed by the account id itself inside that account's own file.
        return getPreferences(accountId).getString(accountId, null)
    }

    fun healthTypeGrantedDate(accountId: String, dataType: HealthDataType): Date {
        val preferences = getPreferences(accountId)
        val simpleDateFormat = SimpleDateFormat(GRANTED_DATE_FORMAT, Locale.getDefault())
        val key = "$PREFIX_GRANTED_DATE${dataType.toString()}"
        val defaultValue = simpleDateFormat.format(Date())

        return try {
            // A missing key yields the current time, formatted then parsed back, and an unparsable
            // value also falls back to now.
            preferences.getString(key, defaultValue)?.let { simpleDateFormat.parse(it) } ?: Date()
        } catch (err: ParseException) {
            Date()
        }
    }

    fun healthTypeIncludesHistorical(accountId: String, dataType: HealthDataType): Boolean {
        return getPreferences(accountId).getBoolean("$PREFIX_HISTORICAL${dataType.toString()}", false)
    }

    /**
     * Stores the granted [[HealthDataType]] in the specified [PermissionAccessType]
     *
     * @param accountId The account id.
     * @param type The [HealthDataType] to save permission for.
     * @param access The [PermissionAccessType] to save.
     */
    fun saveHealthTypePermissionGranted(accountId: String?, type: HealthDataType, access: PermissionAccessType, includeHistorical: Boolean) {
        val sharedPrefs = getPreferences(accountId)
        val prefsKey = if (access == PermissionAccessType.WRITE) GFIT_PREF_WRITE_SET else GFIT_PREF_SAVE_SET
        val value = type.toString()
        val set = sharedPrefs.getStringSet(prefsKey, HashSet())!!
        // Only the first grant of a type is written, so later calls keep the original date and
        // historical flag.
        if (!set.contains(value)) {
            set.add(value)
            val editor = sharedPrefs.edit()
            editor.putStringSet(prefsKey, set)

            if (access == PermissionAccessType.READ) {
                // The historical flag is kept for read grants only.
                editor.putBoolean(PREFIX_HISTORICAL + value, includeHistorical)
            }

            val simpleDateFormat = SimpleDateFormat(GRANTED_DATE_FORMAT, Locale.getDefault())
            editor.putString("$PREFIX_GRANTED_DATE$value", simpleDateFormat.format(Date()))
            editor.apply()
        }
    }

    fun saveToken(accountId: String, jwt: String?) {
        getPreferences(accountId).edit().putString(accountId, jwt).apply()
    }

    companion object {
        const val PREFIX_GRANTED_DATE = "granted_"
        const val PREFIX_HISTORICAL = "historical_"

        const val GFIT_PREFERENCES_NAME = "gfituploader_preferences"
        const val GFIT_PREF_WRITE_SET = "gfituploader_write_set"
        const val GFIT_PREF_SAVE_SET = "gfituploader_save_set"

        /**
         * Includes milliseconds and a zone offset, so parsing in healthTypeGrantedDate gives back
         * the stored instant.
         */
        const val GRANTED_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ"

    }
}
