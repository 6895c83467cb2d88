/*
 * Carries a text step's String response plus two extra fields, and duplicates all of it through
 * copy().
 */
package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step
import java.util.Date

/**
 * Class to hold references to Output information about a TextStep execution
 */
class TextStepResponse(
    step: Step,
    response: String? = null,
    isSkipped: Boolean = false,
    startDate: Date? = Date(),
    endDate: Date? = null,
) : StepResponse<String>(step, response, isSkipped, startDate, endDate) {
    var verifiedPasswordValue: String? = null
    var passwordStrong : Boolean = false

    /**
     * The constructor only takes the base fields, so both extra fields are set afterwards in also;
     * skipping that would leave them null and false.
     */
    override fun copy(): TextStepResponse {
        return TextStepResponse(
            step,
            response,
            isSkipped,
            startDate,
            endDate
        ).also {
            it.verifiedPasswordValue = this.verifiedPasswordValue
            it.passwordStrong = this.passwordStrong
        }
    }
}
