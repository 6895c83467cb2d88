/*
 * Adds a multiple-selection flag and a stored value, read from the instance through file-private
 * key constants, to the base text-choice step.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

private const val KEY_C_ALLOW_MULTIPLES = "c_allow_multiples"
private const val KEY_C_VALUE = "c_value"

class TextChoiceStep(instance: ObjectInstance) : BaseTextChoiceStep(instance) {

    val allowMultiples: Boolean
        get() = instance.booleanValueWithPropertyName(KEY_C_ALLOW_MULTIPLES)

    val value: String?
        get() = instance.stringValueWithPropertyName(KEY_C_VALUE)

    override fun getResponseType(): String
        = "c_text_choice"
}
