/*
 * Describes a numeric-entry question whose bounds, unit and decimal flag come straight from the
 * wrapped instance, while the default value is resolved through the injected AxonUtils2 helper.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class NumericStep(instance: ObjectInstance,
                  private val axonUtils: AxonUtils2) : QuestionStep(instance) {

    val minimum: Number?
        get() = instance.numberValueWithPropertyName("c_minimum")

    val maximum: Number?
        get() = instance.numberValueWithPropertyName("c_maximum")

    val units: String?
        get() = instance.stringValueWithPropertyName("c_unit")

    val useDecimal: Boolean
        get() = instance.booleanValueWithPropertyName("c_style")

    /**
     * Reads the same "c_minimum" as minimum, converted to Float; e.g. a stored 5 gives 5.0f, and
     * null stays null.
     */
    val minimumFloat: Float?
        get() = instance.numberValueWithPropertyName("c_minimum")?.toFloat()

    val maximumFloat: Float?
        get() = instance.numberValueWithPropertyName("c_maximum")?.toFloat()

    val defaultValue: String?
        get() =  axonUtils.getValueFromPropertyInstance(instance.getProperty("c_default_value"), "value")

    override fun getResponseType(): String
        = "c_numeric"
}
