/*
 * Stores the patient app's settings and profile data as typed values in one private
 * SharedPreferences file, and hands the password to the Cryptor instead. Each property getter
 * calls one of the three get overloads with a fixed key and a default, and each setter calls the
 * matching set overload. Nullable string setters store an empty string for null. The string get
 * with a null default turns an empty string back into null, so null round-trips only for keys read
 * with a null default. Keys can be removed one at a time, as the study group, or all together.
 */
package com.lorvirix.axon.flask.utils.appprefs

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.ContextCompat
import com.lorvirix.axon.flask.R
import com.lorvirix.cortex.crypto.Cryptor

class AppStoredPreferences(
        private val context: Context,
        sharedPreferencesName: String,
        private val cryptor: Cryptor) : PatientAppPreferences {

    companion object {
        /**
         * Keys must match the stored locale text exactly; for example "ru_LT" reads back as
         * "ru_RU", while "fr_FR" is not a key and passes through unchanged.
         */
        val OVERRIDE_LANGUAGE_MAP = mapOf(
                "en_MY" to "en_GB",
                "ta_MY" to "ta_IN",
                "zh_MY" to "zh_CN",
                "ru_IL" to "ru_RU",
                "ru_LT" to "ru_RU"
        )
    }

    /**
     * Opened once at construction with MODE_PRIVATE; every property below reads and writes this
     * same instance.
     */
    private val prefs: SharedPreferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE)

    /**
     * Falls back to the tasks menu id until a tab has been stored.
     */
    override var currentMainTabId: Int
        get() = get("main_current_tab", R.id.menu_tasks)
        set(value) = set("main_current_tab", value)

    /**
     * The default is "", not null, so setting null later reads back as "" rather than null.
     */
    override var currentStudyName: String?
        get() = get("profileCurrentStudy", "")
        set(value) = set("profileCurrentStudy", value ?: "")

    override var displayLanguageSelector: Boolean
        get() = get("display_language_selector", true)
        set(value) = set("display_language_selector", value)

    /**
     * The null default makes a stored "" (from setting null) read back as null.
     */
    override var dob: String?
        get() = get("profileDOB", null)
        set(value) = set("profileDOB", value ?: "")

    override var email: String?
        get() = get("profileEmail", null)
        set(value) = set("profileEmail", value ?: "")

    override var emailVerified: Boolean
        get() = get("email_verified", false)
        set(value) = set("email_verified", value)

    override var gender: String?
        get() = get("profileGender", null)
        set(value) = set("profileGender", value ?: "")

    override var hasBeenLoggedIn: Boolean
        get() = get("hasBeenLoggedIn", false)
        set(value) = set("hasBeenLoggedIn", value)

    override var hasJoinedStudy: Boolean
        get() = get("hasJoinedStudy", false)
        set(value) = set("hasJoinedStudy", value)

    override var imagePath: String?
        get() = get("image_path", "")
        set(value) = set("image_path", value ?: "")

    /**
     * Reads -1 until a state has been stored.
     */
    override var lastInitialConfigurationState: Int
        get() = get("last_initial_configuration_state", -1)
        set(value) = set("last_initial_configuration_state", value)

    override var notificationWarningIsChecked: Boolean
        get() = get("alert_notification_check_box", false)
        set(value) = set("alert_notification_check_box", value)

    override var phoneNumber: String?
        get() = get("profilePhoneNumber", null)
        set(value) = set("profilePhoneNumber", value ?: "")

    // Some locales are replaced by a supported substitute; others are returned unchanged
    override var preferredLocale: String?
        get() = realPreferredLocale?.let { OVERRIDE_LANGUAGE_MAP[it] ?: it }
        set(value) {
            // Stores the raw value, and the mapping runs only on read: after setting "en_MY",
            // realPreferredLocale returns "en_MY" and preferredLocale returns "en_GB".
            realPreferredLocale = value
        }

    override var publicUserId: String?
        get() = get("public_user_id", "")
        set(value) = set("public_user_id", value ?: "")

    /**
     * Returns null when unset or when set to null, which also makes preferredLocale null.
     */
    override var realPreferredLocale: String?
        get() = get("preferred_locale", null)
        set(value) = set("preferred_locale", value ?: "")

    override var isSiteLocaleChecked: Boolean
        get() = get("site_locale_checked", false)
        set(value) = set("site_locale_checked", value)

    /**
     * The default is the bundled study id string, so a missing key returns that resource value.
     */
    override var studyId: String
        get() = get("study_id", context.getString(R.string.axon_study_id))!!
        set(value) = set("study_id", value)

    override var studyRequiresInvite: Boolean
        get() = get("studyRequiresInvite", false)
        set(value) = set("studyRequiresInvite", value)

    override var isTelevisitEnabled: Boolean
        get() = get("is_televisit_enabled", false)
        set(value) = set("is_televisit_enabled", value)

    /**
     * Theme colour defaults are resolved from resources on each read while nothing is stored, so
     * they follow the current resource configuration.
     */
    override var themeColorActionFailed: Int
        get() = get("theme_color_action_failed", ContextCompat.getColor(context, R.color.emphasis_red))
        set(value) = set("theme_color_action_failed", value)

    override var themeColorGradientPrimary: Int
        get() = get("theme_color_gradient_primary", ContextCompat.getColor(context, R.color.gradient_principal_color))
        set(value) = set("theme_color_gradient_primary", value)

    override var themeColorGradientSecondary: Int
        get() = get("theme_color_gradient_secondary", ContextCompat.getColor(context, R.color.gradient_secondary_color))
        set(value) = set("theme_color_gradient_secondary", value)

    override var themeColorPrimary: Int
        get() = get("theme_color_primary", ContextCompat.getColor(context, R.color.colorPrimary))
        set(value) = set("theme_color_primary", value)

    override var themeColorSecondary: Int
        get() = get("theme_color_secondary", ContextCompat.getColor(context, R.color.colorPrimaryDark))
        set(value) = set("theme_color_secondary", value)

    override var themeColorTextPrincipal: Int
        get() = get("theme_color_principal", ContextCompat.getColor(context, R.color.midnight_blue))
        set(value) = set("theme_color_principal", value)

    override var themeColorTextSecondary: Int
        get() = get("theme_color_text_secondary", ContextCompat.getColor(context, R.color.cell_header_grey))
        set(value) = set("theme_color_text_secondary", value)

    override var userId: String?
        get() = get("user_id", null)
        set(value) = set("user_id", value ?: "")

    // Kept encrypted by the cryptor, not in these plain preferences.
    override var userPassword: String?
        get() = cryptor.getUserPassword()
        set(value) = cryptor.setUserPassword(value ?: "")

    override var isUsingFingerprint: Boolean
        get() = get("is_using_fingerprint", false)
        set(value) = set("is_using_fingerprint", value)

    override var wasLoggedIn: Boolean
        get() = get("was_logged_in", false)
        set(value) = set("was_logged_in", value)

    override var isOnboardingDone: Boolean
        get() = get("is_onboard_done", false)
        set(value) = set("is_onboard_done", value)

    override var isAuthorized: Boolean
        get() = get("isAuthorized", false)
        set(value) = set("isAuthorized", value)

    /**
     * Reads true until a value has been stored under this key.
     */
    override var isBackgroundFaderAnimationEnabled: Boolean
        get() = get("disable_background_fader_animation", true)
        set(value) = set("disable_background_fader_animation", value)

    /**
     * After removal, the property for this key reads its default again.
     */
    override fun delete(key: String) = prefs.edit().remove(key).apply()

    /**
     * Wipes every key in this preferences file; the password does not pass through prefs, so this
     * call does not touch it.
     */
    override fun clearAll() = prefs.edit().clear().apply()

    /**
     * After this, publicUserId reads "" because of its default.
     */
    override fun clearPublicUserId() = delete("public_user_id")

    /**
     * Each removal is a separate edit. Afterwards studyId falls back to the resource id and
     * currentStudyName reads "".
     */
    fun clearStudyDetails() {
        delete("study_id")
        prefs.edit().remove("profileCurrentStudy").apply()
        prefs.edit().remove("public").apply()
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background, so a read
     * right after this sees the new value.
     */
    override fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    override fun set(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    override fun set(key: String, value: String) = prefs.edit().putString(key, value).apply()

    /**
     * SharedPreferences throws ClassCastException if the key holds a value of another type.
     */
    override fun get(key: String, defaultVal: Boolean) = prefs.getBoolean(key, defaultVal)

    override fun get(key: String, defaultVal: Int) = prefs.getInt(key, defaultVal)

    // With a null default, an empty stored value is reported as null
    override fun get(key: String, defaultVal: String?): String? {
        // A null default is swapped for "" here, so a missing key and an empty stored value both
        // come back as "".
        val storedValue = if (defaultVal == null) {
            prefs.getString(key, "")
        } else {
            prefs.getString(key, defaultVal)
        }

        // For example, get("profileEmail", null) on a missing key gives "" from the read above,
        // and this returns null; with a default of "x", a stored "" is returned as "".
        return if (defaultVal == null && storedValue == "") {
            null
        } else {
            storedValue
        }
    }
}
