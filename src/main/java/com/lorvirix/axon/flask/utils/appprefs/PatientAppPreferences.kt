/*
 * Declares the contract for the app's persisted patient and study settings: named properties for
 * session, profile, theme colour and feature flags, plus generic set/get overloads for String,
 * Boolean and Int values addressed by string key. The companion constants supply those key
 * strings, so callers can read or write a value through the generic methods without a dedicated
 * property. delete, clearAll and clearPublicUserId are declared for removing stored data at
 * one-key, whole-store and single-value scope.
 */
package com.lorvirix.axon.flask.utils.appprefs

interface PatientAppPreferences {
    // getters and setters
    var currentMainTabId: Int
    var publicUserId: String?
    var userId: String?
    var studyId: String
    var currentStudyName: String?
    var themeColorGradientPrimary: Int
    var themeColorGradientSecondary: Int
    var themeColorTextPrincipal: Int
    var themeColorTextSecondary: Int
    var themeColorActionFailed: Int
    var themeColorPrimary: Int
    var themeColorSecondary: Int
    var hasBeenLoggedIn: Boolean
    var wasLoggedIn: Boolean
    var emailVerified: Boolean
    var hasJoinedStudy: Boolean
    var userPassword: String?
    var studyRequiresInvite: Boolean
    var isAuthorized: Boolean
    var displayLanguageSelector: Boolean
    var preferredLocale: String?
    var realPreferredLocale: String?
    var isBackgroundFaderAnimationEnabled: Boolean
    var isUsingFingerprint: Boolean
    var lastInitialConfigurationState: Int
    var email: String?
    var phoneNumber: String?
    var gender: String?
    var dob: String?
    var isTelevisitEnabled: Boolean
    var notificationWarningIsChecked: Boolean
    var isSiteLocaleChecked: Boolean
    var isOnboardingDone: Boolean
    var imagePath: String?

    fun set(key: String, value: String)
    fun set(key: String, value: Boolean)
    fun set(key: String, value: Int)
    /**
     * Only this overload has a default, so prefs[KEY] resolves here and returns String?; giving
     * the Boolean or Int overload a default too would make a one-argument call ambiguous. Example:
     * prefs[IS_AUTHORIZED, false] picks the Boolean form, prefs[MAIN_CURRENT_TAB, 0] the Int form.
     */
    operator fun get(key: String, defaultVal: String? = null): String?
    operator fun get(key: String, defaultVal: Boolean): Boolean
    operator fun get(key: String, defaultVal: Int): Int
    fun delete(key: String)
    fun clearAll()
    fun clearPublicUserId()

    companion object {
        const val BASE_URL = "base_url"
        const val EMPTY_STRING = ""
        const val CLIENT_ORG = "client_org"
        const val CLIENT_KEY = "client_key"
        const val MAIN_CURRENT_TAB = "main_current_tab"
        const val PUBLIC_USER_ID = "public_user_id"
        const val USER_ID = "user_id"
        const val STUDY_ID = "study_id"
        const val PROFILE_CURRENT_STUDY_NAME = "profileCurrentStudy"
        const val THEME_COLOR_GRADIENT_PRIMARY = "theme_color_gradient_primary"
        const val THEME_COLOR_GRADIENT_SECONDARY = "theme_color_gradient_secondary"
        const val THEME_COLOR_SECONDARY = "theme_color_secondary"
        // The stored name drops "text"; key strings, not constant names, identify saved values, so
        // editing a string here orphans data already written under the old one.
        const val THEME_COLOR_TEXT_PRINCIPAL = "theme_color_principal"
        const val THEME_COLOR_TEXT_SECONDARY = "theme_color_text_secondary"
        const val THEME_COLOR_ACTION_FAILED = "theme_color_action_failed"
        const val THEME_COLOR_PRIMARY = "theme_color_primary"
        const val HAS_BEEN_LOGGED_IN = "hasBeenLoggedIn"
        const val WAS_LOGGED_IN = "was_logged_in"
        const val EMAIL_VERIFIED = "email_verified"
        const val HAS_JOINED_STUDY = "hasJoinedStudy"
        const val USER_PASSWORD = "user_password"
        const val STUDY_REQUIRES_INVITE = "studyRequiresInvite"
        const val STUDY_IS_PUBLIC = "public"
        const val IS_AUTHORIZED = "isAuthorized"
        const val PREFERRED_LOCALE = "preferred_locale"
        const val DISPLAY_LANGUAGE_SELECTOR = "display_language_selector"
        const val DISABLE_BACKGROUND_FADER_ANIMATION =
            "disable_background_fader_animation"
        const val IS_USING_FINGERPRINT = "is_using_fingerprint"
        const val LAST_INITIAL_CONFIGURATION_STATE = "last_initial_configuration_state"
        const val PROFILE_EMAIL = "profileEmail"
        const val PROFILE_PHONE_NUMBER = "profilePhoneNumber"
        const val PROFILE_GENDER = "profileGender"
        const val PROFILE_DOB = "profileDOB"
        const val IS_TELEVISIT_ENABLED = "is_televisit_enabled"
        const val ALERT_NOTIFICATION_CHECK_BOX = "alert_notification_check_box"
        const val SITE_LOCALE_CHECKED = "site_locale_checked"
        const val IS_ONBOARDING_DONE = "is_onboard_done"
        const val IMAGE_PATH = "image_path"
    }
}
