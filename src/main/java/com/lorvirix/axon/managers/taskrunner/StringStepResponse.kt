package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step

import java.util.Date

/**
 * A Step response for steps that accept a String response. e.g. ValuePicker, ImageChoice, Scale, DateTime, TimeOfDay etc.
 */
class StringStepResponse(
    step: Step,
    response: String? = null,
    isSkipped: Boolean = false,
    startDate: Date? = Date(),
    endDate: Date? = null
)
    : StepResponse<String>(step, response, isSkipped, startDate, endDate) {
    /**
     * Rebuilt from the current fields so the copy keeps the StringStepResponse type and its
     * skipped flag and dates.
     */
    override fun copy() = StringStepResponse(step, response, isSkipped, startDate, endDate)

}
