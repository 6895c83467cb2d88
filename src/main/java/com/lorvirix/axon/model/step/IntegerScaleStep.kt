/*
 * Describes an integer-scale question: bounds, step size, default, end labels and layout are each
 * read from the wrapped instance on every access and passed through as stored.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class IntegerScaleStep(instance: ObjectInstance) : QuestionStep(instance) {

    /**
     * Nullable, so a missing bound reaches the caller as null for it to handle.
     */
    val minimumValue: Number?
        get() = instance.numberValueWithPropertyName("c_minimum")

    val maximumValue: Number?
        get() = instance.numberValueWithPropertyName("c_maximum")

    val stepSize: Number?
        get() = instance.numberValueWithPropertyName("c_step_size")

    val defaultValue: Number?
        get() = instance.numberValueWithPropertyName("c_default")

    val minimumDescription: String?
        get() = instance.stringValueWithPropertyName("c_minimum_description")

    val maximumDescription: String?
        get() = instance.stringValueWithPropertyName("c_maximum_description")

    val presentationStyleVertical: Boolean
        get() = instance.booleanValueWithPropertyName("c_vertical")

    override fun getResponseType(): String
        = "c_integer_scale"
}
