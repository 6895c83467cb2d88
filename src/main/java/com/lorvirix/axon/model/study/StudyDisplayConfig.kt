/*
 * Turns a study's display-options document, a property map that may be null, into fixed Boolean
 * flags. Three flags read Boolean properties directly, while the account flags check whether a key
 * appears in the c_profile_fields array. Every flag is computed once, at construction.
 */
package com.lorvirix.axon.model.study

import com.lorvirix.cortex.model.contextobjects.ArrayPropertyInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance

class StudyDisplayConfig(private val documentFields: Map<String, PropertyInstance>?) {

    companion object {
        const val FIELD_PROFILE = "c_profile_fields"
        const val FIELD_LANGUAGE_SELECTOR = "c_show_language_selector"
        const val FIELD_SITE_INFORMATION = "c_show_site_information"
        const val FIELD_SUBJECT_NUMBER = "c_show_subject_number"
        const val FIELD_ACCOUNT_NAME = "c_account.name"
        const val FIELD_ACCOUNT_EMAIL = "c_account.email"
        const val FIELD_ACCOUNT_DOB = "c_account.dob"
        const val FIELD_ACCOUNT_USERNAME = "c_account.username"
        const val FIELD_ACCOUNT_MOBILE = "c_account.mobile"
        const val FIELD_ACCOUNT_GENDER = "c_account.gender"
        const val FIELD_ACCOUNT_TIME_ZONE = "c_account.tz"
        const val FIELD_ACCOUNT_LOCALE = "c_account.locale"
    }

    /**
     * False when the map is null, the key is absent or its value is null, and a non-Boolean value
     * throws ClassCastException.
     */
    val showLanguagePicker: Boolean = getFieldValue(FIELD_LANGUAGE_SELECTOR)
    val showSiteInformation: Boolean = getFieldValue(FIELD_SITE_INFORMATION)
    val showAccountSubjectNumber: Boolean = getFieldValue(FIELD_SUBJECT_NUMBER)

    /**
     * Initializers run top to bottom, so this list must be declared before the account flags that
     * read it. A missing array gives an empty list.
     */
    private val profileFields : List<String> = mutableListOf<String>().also { fields ->
        (documentFields?.get(FIELD_PROFILE) as ArrayPropertyInstance?)?.value?.forEach {
            // An element whose value isn't a String throws ClassCastException.
            fields.add(it.value as String)
        }
    }

    /**
     * Matching is exact, so if the array holds c_account.name and c_account.tz, only
     * showAccountName and showAccountTimeZone are true.
     */
    val showAccountName: Boolean = profileFields.contains(FIELD_ACCOUNT_NAME)
    val showAccountEmail: Boolean = profileFields.contains(FIELD_ACCOUNT_EMAIL)
    val showAccountDob: Boolean = profileFields.contains(FIELD_ACCOUNT_DOB)
    val showAccountUsername: Boolean = profileFields.contains(FIELD_ACCOUNT_USERNAME)
    val showAccountMobile: Boolean = profileFields.contains(FIELD_ACCOUNT_MOBILE)
    val showAccountGender: Boolean = profileFields.contains(FIELD_ACCOUNT_GENDER)
    val showAccountTimeZone: Boolean = profileFields.contains(FIELD_ACCOUNT_TIME_ZONE)
    val showAccountLocale: Boolean = profileFields.contains(FIELD_ACCOUNT_LOCALE)

    private fun getFieldValue(fieldName: String) =
        (documentFields?.get(fieldName)?.value as Boolean?) ?: false
}
