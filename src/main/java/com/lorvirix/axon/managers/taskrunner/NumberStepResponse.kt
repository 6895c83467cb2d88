package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.util.Date

/**
 * This class represents the Response for a [NumericStep]
 *
 * @property [startDate] emits the start date of this [NumericStep] execution
 * @property [endDate] emits the end date of this [NumericStep] execution
 * @constructor with a number [response], and the [Step] it originates from
 */
class NumberStepResponse(step: Step, response: Number? = null, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null) : StepResponse<Number>(step, response, isSkipped, startDate, endDate) {
    /**
     * The value may be any Number subtype, such as Int or Double, and it is passed to the copy
     * unchanged.
     */
    override fun copy(): NumberStepResponse {
        return NumberStepResponse(step, response, isSkipped, startDate, endDate)
    }
}
