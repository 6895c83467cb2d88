package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.util.Date

/**
 * This class represents the Response for a [BooleanStep]
 *
 * @property [startDate] emits the start date of this [BooleanStep] execution
 * @property [endDate] emits the end date of this [BooleanStep] execution
 * @constructor with a boolean [response], and the [Step] it originates from
 */
class BooleanStepResponse(step: Step, response: Boolean? = null, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null) : StepResponse<Boolean>(step, response, isSkipped, startDate, endDate) {
    /**
     * Builds a new response from this one's step, answer, skip flag and dates, so the copy keeps
     * the BooleanStepResponse type rather than the base type.
     */
    override fun copy(): BooleanStepResponse {
        return BooleanStepResponse(step, response, isSkipped, startDate, endDate)
    }
}
