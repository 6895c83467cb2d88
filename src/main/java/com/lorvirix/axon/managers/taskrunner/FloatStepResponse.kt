package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.util.Date

/**
 * This class represents the Response for a [FloatStep]
 *
 * @property [startDate] emits the start date of this [FloatStep] execution
 * @property [endDate] emits the end date of this [FloatStep] execution
 * @constructor with a float [response], and the [Step] it originates from
 */
class FloatStepResponse(step: Step, response: Float? = null, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null) : StepResponse<Float>(step, response, isSkipped, startDate, endDate) {
    /**
     * Rebuilds from this response's step, value, skip flag and dates, keeping the
     * FloatStepResponse type for callers.
     */
    override fun copy(): FloatStepResponse {
        return FloatStepResponse(step, response, isSkipped, startDate, endDate)
    }
}
