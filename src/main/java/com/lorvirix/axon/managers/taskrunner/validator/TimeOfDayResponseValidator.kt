/*
 * Accepts any time-of-day response that is a non-null, non-blank string, without parsing it as a
 * time. Hidden and optional flags are not consulted, so an empty answer always fails, with the
 * message picked by isInForm.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.LocalizationUtils

class TimeOfDayResponseValidator constructor(
        private val context: Context,
        private val stepResponse: StringStepResponse,
        private val isInForm: Boolean,
        private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        val pickerEntry = stepResponse.response
        // Whitespace-only text counts as missing.
        if (!pickerEntry.isNullOrBlank()) {
            return StepValidationResult.Valid
        }
        return StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), localizationUtils.getLocalizedString(
                context,
                if (isInForm) R.string.md_boolean_step_not_valid else R.string.md_invalid_answer_default
        ))
    }
}
