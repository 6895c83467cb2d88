/*
 * Response for a review step: it holds no answer value, only the skip flag, start and end dates
 * and an optional task title.
 */
package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step
import java.util.Date

class ReviewStepResponse(step: Step, isSkipped: Boolean = false, startDate: Date? = Date(), endDate: Date? = null, var taskTitle: String? = null) :
        StepResponse<Any>(step = step, response = null, isSkipped = isSkipped, startDate = startDate, endDate = endDate) {

    /**
     * Builds a new instance with the same field values.
     */
    override fun copy(): ReviewStepResponse {
        return ReviewStepResponse(step = step, isSkipped = isSkipped, startDate = startDate, endDate = endDate, taskTitle = taskTitle)
    }
}
