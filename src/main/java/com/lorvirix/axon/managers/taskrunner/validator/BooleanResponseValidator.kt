/*
 * Checks that a yes/no step was answered at all. Any non-null response is Valid, so false passes
 * just as true does, and the error text depends on isInForm.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.BooleanStepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.utils.LocalizationUtils

class BooleanResponseValidator(
    private val context: Context,
    private val stepResponse: BooleanStepResponse,
    private val isInForm: Boolean,
    private val localizationUtils: LocalizationUtils

) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        return if (stepResponse.response != null) {
            StepValidationResult.Valid
        } else {
            // Only a null answer reaches here; a form gets the boolean-specific message and a
            // standalone step gets the default invalid-answer text.
            val invalidAnswerMessage =
                if (isInForm) localizationUtils.getLocalizedString(
                    context,
                    R.string.md_boolean_step_not_valid
                )
                else localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default)
            StepValidationResult.Invalid(
                stepResponse.step.id.stringRepresentation(),
                invalidAnswerMessage
            )
        }
    }
}
