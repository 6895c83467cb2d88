/*
 * Maps legacy fault codes to Android string resource ids and replaces a fault's message with a
 * localized error obtained from MdAxon. The fault is changed in place rather than copied.
 */
package com.lorvirix.axon.managers.localization

import androidx.annotation.StringRes
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.R
import com.lorvirix.cortex.model.Fault

class LocalizationHelper(private val axon: MdAxon) {

    @StringRes
    fun getLegacyErrorStringResourceFor(legacyKey: String): Int? {
        return legacyErrorMap[legacyKey]
    }

    fun localizeFault(fault: Fault?, locale: String?): Fault? {

        if (fault == null) {
            return null
        }
        val localizedMessage = axon.getLocalizedError(fault, locale)
        // When no localized message is found, the existing message is kept. The same fault
        // instance passed in is returned.
        fault.message = localizedMessage ?: fault.message

        return fault
    }

    /**
     * Each legacy code maps to one string resource id. Most codes carry the FAULT_ prefix, but two
     * do not, so lookups must use the code exactly as written here. Although the map is declared
     * after the methods, it is set up during construction, so it is ready before any call.
     */
    private val legacyErrorMap: Map<String, Int> = mapOf(
            "FAULT_INCOMPLETE_PARAMS" to R.string.md_legacy_fault_params_are_incomplete,
            "FAULT_OBJECT_INSTANCE" to R.string.md_legacy_fault_cannot_create_instance,
            "FAULT_NOT_LOGGED_IN" to R.string.md_legacy_fault_requires_valid_session,
            "FAULT_NO_PUBLIC_INFO" to R.string.md_legacy_fault_requires_logged_in_or_pub_user,
            "FAULT_EMPTY_RESPONSE" to R.string.md_legacy_fault_response_is_empty,
            "FAULT_EMPTY_OBJECT" to R.string.md_legacy_fault_parsed_object_is_empty,
            "FAULT_PARSE_ERROR" to R.string.md_legacy_fault_cannot_parse_object,
            "FAULT_OBJECT_CREATION_ERROR" to R.string.md_legacy_fault_cannot_create_object,
            "FAULT_NO_STUDY" to R.string.md_legacy_fault_study_not_available,
            "FAULT_INVALID_STATE" to R.string.md_legacy_fault_invalid_user_state,
            "FAULT_UPLOAD_FAILED" to R.string.md_legacy_fault_some_file_uploads_failed,
            "FAULT_DOWNLOAD_FAILED" to R.string.md_legacy_fault_some_file_downloads_failed,
            "FAULT_PUBLIC_USER_REQUIRED" to R.string.md_legacy_fault_public_user_required,
            "FAULT_CONSENT_PDF_GENERATION" to R.string.md_legacy_fault_cannot_create_consent_pdf,
            "FAULT_CONSENT_WITHOUT_REVIEW_ID" to R.string.md_legacy_fault_consent_does_not_have_review_id,
            "FAULT_SEND_RESPONSE_FAIL" to R.string.md_legacy_fault_cannot_process_response_now,
            "FAULT_FILE_SAVE_ERROR" to R.string.md_legacy_fault_file_was_not_saved,
            "kResearchAuthenticationError" to R.string.md_legacy_fault_user_has_not_logged_in_or_selected_study,
            "ILLEGAL_PARAMETERS" to R.string.md_legacy_fault_incorrect_parameters_to_leave_study

    )


}
