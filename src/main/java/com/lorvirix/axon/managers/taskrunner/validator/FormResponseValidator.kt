/*
 * Validates a form by running every sub-step response through the shared executor with isInForm =
 * true, so each child validator picks its form-specific message.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.managers.taskrunner.FormStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponseValidationExecutor
import com.lorvirix.axon.managers.taskrunner.StepValidationResult

class FormResponseValidator(
    private val context: Context,
    private val stepResponse: FormStepResponse,
    private val validationExecutor: StepResponseValidationExecutor
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        var ret: StepValidationResult = StepValidationResult.Valid
        stepResponse.response?.let {
            // The loop stops at the first Invalid and returns it; a null or empty list leaves the
            // initial Valid.
            for (subStepResponse in it) {
                ret = validationExecutor.validateStepResponse(context, subStepResponse, isInForm = true)
                if (ret is StepValidationResult.Invalid) break
            }
        }
        return ret
    }
}
