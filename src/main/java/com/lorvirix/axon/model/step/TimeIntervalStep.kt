/*
 * Describes a time-interval question by reading its step size and default interval from the
 * wrapped instance, both as nullable numbers.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class TimeIntervalStep(instance: ObjectInstance) : QuestionStep(instance) {

    val stepSize: Number?
        get() = instance.numberValueWithPropertyName("c_step_size")

    val defaultInterval: Number?
        get() = instance.numberValueWithPropertyName("c_default_interval")

    override fun getResponseType(): String
        = "c_time_interval"

}
