/*
 * Boolean question step whose default answer is the "value" entry of the "c_default_value"
 * property, looked up through the injected AxonUtils2. Since the class is Serializable, that
 * helper is a field of the serialized object.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

import java.io.Serializable

class BooleanStep(
        instance: ObjectInstance,
        private val axonUtils2: AxonUtils2
) : QuestionStep(instance), Serializable {

    override fun getResponseType(): String
        = "c_boolean"

    val defaultValue: String?
        get() {
            return axonUtils2.getValueFromPropertyInstance(
                    instance.getProperty("c_default_value"),
                    "value")
        }

}
