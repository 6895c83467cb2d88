/*
 * Checks a continuous-scale answer: it is Valid only when the float response is present and is a
 * real number.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.FloatStepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.utils.LocalizationUtils

class ContinuousScaleResponseValidator(
    private val context: Context,
    private val stepResponse: FloatStepResponse,
    private val isInForm: Boolean,
    private val localizationUtils: LocalizationUtils
) :
    StepResponseValidator {

    override fun validate(): StepValidationResult {
        val response = stepResponse.response
        // NaN counts as no answer, the same as null.
        return if (response != null && !response.isNaN()) {
            StepValidationResult.Valid
        } else {
            // Inside a form the boolean step's message id is used, and outside a form the default
            // invalid-answer id; the chosen id is then resolved through localizationUtils.
            val invalidAnswerMessageId =
                    if (isInForm) R.string.md_boolean_step_not_valid
                    else R.string.md_invalid_answer_default

            StepValidationResult.Invalid(
                stepResponse.step.id.stringRepresentation(),
                localizationUtils.getLocalizedString(context, invalidAnswerMessageId)
            )
        }
    }
}
