/*
 * Accepts any non-null, non-blank picker response without checking it against the picker's values.
 * Optional and hidden flags are not read, so an empty answer always fails. Inside a form the
 * failure uses the picker-specific empty message; otherwise it uses the default invalid-answer
 * text.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.LocalizationUtils

class ValuePickerResponseValidator constructor(
        private val context: Context,
        private val stepResponse: StringStepResponse,
        private val isInForm: Boolean,
        private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        val pickerEntry = stepResponse.response
        if (!pickerEntry.isNullOrBlank()) {
            return StepValidationResult.Valid
        }
        return StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), localizationUtils.getLocalizedString(context,
                if (isInForm) R.string.md_value_picker_step_empty else R.string.md_invalid_answer_default
        ))
    }
}
