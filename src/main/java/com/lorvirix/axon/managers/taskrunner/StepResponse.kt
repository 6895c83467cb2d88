/*
 * Base answer record for one step, holding a typed response, a skip flag and start and end dates,
 * identified by the step id's string form.
 */
package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step
import java.io.Serializable
import java.util.Date

abstract class StepResponse<T>(val step: Step,
                               var response: T?,
                               var isSkipped: Boolean = false,
                               var startDate: Date? = Date(),
                               var endDate: Date? = null) : Serializable {

    val identifier: String
        get() = step.id.stringRepresentation()

    abstract fun copy(): StepResponse<T>
}
