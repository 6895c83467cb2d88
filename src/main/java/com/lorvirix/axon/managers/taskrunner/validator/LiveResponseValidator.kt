/*
 * Contract for checking a value as it is entered, possibly suspending.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import com.lorvirix.axon.managers.taskrunner.StepValidationResult

interface LiveResponseValidator<T : Any> {

    suspend fun validate(value: T): StepValidationResult
}
