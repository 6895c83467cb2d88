/*
 * Accepts a string step response when it has non-blank text or the step is optional, and otherwise
 * returns Invalid with a localized message.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import androidx.annotation.StringRes
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * [StepResponseValidator] implementation to validate an [StringStepResponse] that is considered
 * valid if it is not blank.
 */
internal class NonBlankStringResponseValidator(
    val context: Context,
    val stepResponse: StringStepResponse,
    val localizationUtils: LocalizationUtils,
    val isInForm: Boolean,
    @StringRes val inFormErrorMessageResId: Int
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        // Null, empty and whitespace-only answers all count as blank, so an answer of "  " fails
        // on a required step.
        return when (stepResponse.response.isNullOrBlank().not() || stepResponse.step.isOptional) {
            true -> StepValidationResult.Valid
            false -> {
                // The caller supplies the in-form message resource; outside a form the shared
                // generic invalid-answer text is used.
                val errorMessage = when (isInForm) {
                    true -> localizationUtils.getLocalizedString(
                        context,
                        inFormErrorMessageResId
                    )
                    false -> localizationUtils.getLocalizedString(
                        context,
                        R.string.md_invalid_answer_default
                    )
                }
                StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), errorMessage)
            }
        }
    }
}
