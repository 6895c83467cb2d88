/*
 * Validates consent review input and keeps UI state across recreation. A date of birth must be
 * present and at least minimumAgeInYears old, and a name must have non-blank text. Each validator
 * returns a localized error string, or null when the input passes.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.app.Application
import android.os.Parcelable
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.R
import com.lorvirix.axon.utils.LocalizationUtils
import java.time.LocalDate

class ConsentReviewStepViewModel(
        context: Application,
        val localizationUtils: LocalizationUtils
) : AndroidViewModel(context) {

    val context = context

    val minimumAgeInYears: Long = 18

    var currentItemSavedState: Int? = null
    var signatureSavedState: Parcelable? = null

    val onForcePositivePressedEvent: MutableLiveData<Boolean> = MutableLiveData()

    fun validateDateOfBirth(date: LocalDate?): String? =
            when {
                date == null -> localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_date_none)

                // Too young means born after today minus 18 years, so a birth date equal to that
                // cutoff is not after it and passes.
                date.isAfter(LocalDate.now().minusYears(minimumAgeInYears)) ->
                    localizationUtils.getLocalizedString(context, R.string.md_birth_date_too_young, minimumAgeInYears)

                else -> null
            }

    fun validateName(name: String?): String? =
            when {
                // A name that is only whitespace counts as missing.
                name == null || name.isBlank() -> localizationUtils.getLocalizedString(context, R.string.md_consent_text_question_error)

                else -> null
            }
}
