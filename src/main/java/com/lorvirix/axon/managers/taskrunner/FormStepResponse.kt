package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.util.Date

/**
 * This class represents the Response for a [FormStep]
 *
 * @property [startDate] emits the start date of this [FormStep] execution
 * @property [endDate] emits the end date of this [FormStep] execution
 * @constructor with a list of [StepResponse], and the [Step] it originates from
 */
class FormStepResponse(step: Step, response: List<StepResponse<*>>? = null, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null) : StepResponse<List<StepResponse<*>>>(step, response, isSkipped, startDate, endDate) {
    /**
     * This calls no copy() on the nested step responses. The same list is handed to the new
     * instance.
     */
    override fun copy(): FormStepResponse {
        return FormStepResponse(step, response, isSkipped, startDate, endDate)
    }
}
