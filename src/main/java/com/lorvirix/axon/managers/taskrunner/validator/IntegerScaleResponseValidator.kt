/*
 * Checks that an integer-scale step response holds a value and turns the outcome into a
 * StepValidationResult. validate tests the response with isIntegerScaleValueConsideredValid and,
 * on failure, picks a localized message based on whether the step is shown inside a form.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.IntStepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * [StepResponseValidator] implementation to validate an [IntStepResponse]
 */
internal class IntegerScaleResponseValidator(
    val context: Context,
    val stepResponse: IntStepResponse,
    val isInForm: Boolean,
    val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        return when (isIntegerScaleValueConsideredValid(stepResponse.response)) {
            true -> StepValidationResult.Valid
            false -> {
                // Inside a form the message asks the user to pick a value; outside a form the
                // generic invalid-answer text is used.
                val errorMessage = when (isInForm) {
                    true -> localizationUtils.getLocalizedString(
                        context,
                        R.string.md_value_picker_step_empty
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

    /**
     * Only null fails, so any integer, including zero or a negative one, counts as answered.
     */
    @VisibleForTesting
    internal fun isIntegerScaleValueConsideredValid(integerScaleValue: Int?): Boolean =
        integerScaleValue != null
}
