/*
 * Exposes the optional default hour and minute stored on the step's object instance, and reports
 * the fixed time-of-day response type.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class TimeOfDayStep(instance: ObjectInstance) : QuestionStep(instance) {

    val defaultHour: Number?
        get() = instance.numberValueWithPropertyName("c_default_hour")

    val defaultMinute: Number?
            get() = instance.numberValueWithPropertyName("c_default_minute")

    override fun getResponseType(): String
        = "c_time_of_day"
}
