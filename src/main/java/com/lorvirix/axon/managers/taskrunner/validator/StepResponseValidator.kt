/*
 * Contract for step validators, each returning Valid or Invalid.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import com.lorvirix.axon.managers.taskrunner.StepValidationResult

interface StepResponseValidator {
    fun validate(): StepValidationResult
}
