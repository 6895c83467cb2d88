/*
 * Date question step whose response type depends on the "c_date_only" flag. The date limits,
 * default date and calendar come back as raw strings, and any parsing is left to the caller.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class DateStep(
        instance: ObjectInstance,
        private val axonUtils: AxonUtils2
) : QuestionStep(instance) {

    override fun getResponseType(): String
        {
            // Evaluated on each call, so the flag's current value decides: true gives "c_date",
            // false gives "c_datetime".
            return if (this.isDateOnly) {
                "c_date"
            } else {
                "c_datetime"
            }
        }

    val defaultDate: String?
        get() = this.instance.stringValueWithPropertyName("c_default_date")

    val calendar: String?
        get() = this.instance.stringValueWithPropertyName("c_calendar")

    val maximumDate: String?
        get() = this.instance.stringValueWithPropertyName("c_maximum_date")

    val minimumDate: String?
        get() = this.instance.stringValueWithPropertyName("c_minimum_date")

    val isDateOnly: Boolean
        get() = this.instance.booleanValueWithPropertyName("c_date_only")

    val defaultValue: String?
        get() {
            // Same lookup as the boolean step: the "value" entry of the "c_default_value"
            // property.
            return axonUtils.getValueFromPropertyInstance(
                this.instance.getProperty("c_default_value"),
                "value")
        }

}
