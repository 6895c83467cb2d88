/*
 * Reads a step's reference and its untyped value from the underlying instance each time a property
 * is accessed, storing nothing.
 */
package com.lorvirix.axon.response

import com.lorvirix.axon.model.base.AxonObject
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.Reference

class StepResponse(instance: ObjectInstance): AxonObject(instance) {
    val step: Reference?
        get() = instance.referenceValueWithPropertyName("c_step")
    val value: Any?
        get() = instance.valueForPropertyWithName("c_value")
}
