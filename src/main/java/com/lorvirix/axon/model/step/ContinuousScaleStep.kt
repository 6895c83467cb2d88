/*
 * Continuous scale step that builds on text-choice behaviour. It adds numeric bounds, a
 * fraction-digit count, a default value, labels and images for each end of the scale, and a
 * vertical layout flag. Each value is read fresh from the instance on every access.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ContinuousScaleStep(instance: ObjectInstance) : BaseTextChoiceStep(instance) {

    /**
     * Bounds, fraction digits and the default are kept as Number and are nullable, so the caller
     * must convert them and handle absent values.
     */
    val maximumValue: Number?
        get() = this.instance.numberValueWithPropertyName("c_maximum")

    val minimumValue: Number?
        get() = this.instance.numberValueWithPropertyName("c_minimum")

    val fractionDigit: Number?
        get() = this.instance.numberValueWithPropertyName("c_fraction_digit")

    val maximumDescription: String?
        get() = this.instance.stringValueWithPropertyName("c_maximum_description")

    val minimumDescription: String?
        get() = this.instance.stringValueWithPropertyName("c_minimum_description")

    val maximumImage : FilePropertyValue?
        get() = this.instance.fileValueWithPropertyName("c_maximum_image")

    val minimumImage : FilePropertyValue?
        get() = this.instance.fileValueWithPropertyName("c_minimum_image")

    val defaultValue: Number?
        get() = this.instance.numberValueWithPropertyName("c_default")

    val presentationStyleVertical : Boolean
        get() = this.instance.booleanValueWithPropertyName("c_vertical")

    override fun getResponseType(): String
        = "c_continuous_scale"

}
