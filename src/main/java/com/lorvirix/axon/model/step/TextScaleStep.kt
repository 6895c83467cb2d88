/*
 * Adds a default index and a vertical-layout flag, each read from the wrapped instance, to the
 * base text-choice step.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class TextScaleStep(instance: ObjectInstance) : BaseTextChoiceStep(instance) {

    val defaultIndex: Number?
        get() = instance.numberValueWithPropertyName("c_default_index")

    val presentationStyleVertical: Boolean
        get() = instance.booleanValueWithPropertyName("c_vertical")

    override fun getResponseType(): String
        = "c_text_scale"
}
