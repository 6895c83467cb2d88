package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.util.Date

/**
 * This class represents the Response for a [IntStep]
 *
 * @property [startDate] emits the start date of this [IntStep] execution
 * @property [endDate] emits the end date of this [IntStep] execution
 * @constructor with a int [response], and the [Step] it originates from
 */
class IntStepResponse(step: Step, response: Int? = null, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null) : StepResponse<Int>(step, response, isSkipped, startDate, endDate) {
    /**
     * Rebuilds from this response's step, value, skip flag and dates, keeping the IntStepResponse
     * type for callers.
     */
    override fun copy(): IntStepResponse {
        return IntStepResponse(step, response, isSkipped, startDate, endDate)
    }
}
