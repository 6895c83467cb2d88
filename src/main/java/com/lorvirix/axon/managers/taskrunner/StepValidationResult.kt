package com.lorvirix.axon.managers.taskrunner

import android.os.Bundle

/**
 * Sealed with exactly two results, so a when over it needs no else branch.
 */
sealed class StepValidationResult {

    /**
     * Response is invalid.
     *
     * @property stepId: id of the step
     * @property errorMsg: the error description
     * @property data: optional data to pass to the host app
     */
    class Invalid(val stepId: String, val errorMsg: String, val data: Bundle? = null) : StepValidationResult()

    /**
     * Response is valid.
     */
    object Valid : StepValidationResult()

}
