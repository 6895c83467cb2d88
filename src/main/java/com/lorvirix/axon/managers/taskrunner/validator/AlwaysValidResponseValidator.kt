/*
 * Accepts unconditionally: validate() inspects nothing and returns StepValidationResult.Valid on
 * every call.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import com.lorvirix.axon.managers.taskrunner.StepValidationResult

class AlwaysValidResponseValidator : StepResponseValidator {
    override fun validate(): StepValidationResult {
        return StepValidationResult.Valid
    }
}
