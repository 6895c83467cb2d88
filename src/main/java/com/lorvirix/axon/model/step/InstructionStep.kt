/*
 * Exposes an instruction step's optional image, taken as the "content" facet of its "c_image"
 * file, and null when either is absent.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class InstructionStep(instance: ObjectInstance) : Step(instance) {

    val file: Facet?
        get() = instance.fileValueWithPropertyName("c_image")?.getFacet("content")

    override fun getResponseType(): String
        = "c_instruction"
}
