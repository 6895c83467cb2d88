/*
 * Describes a free-text question: secure entry, line mode, length limit, validation pattern with
 * its error message, and an account-mapping key are read from the wrapped instance, while the
 * default value goes through the injected AxonUtils2 helper.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class TextStep(instance: ObjectInstance,
               private val axonUtils: AxonUtils2) : QuestionStep(instance) {

    val isSecure: Boolean
        get() = instance.booleanValueWithPropertyName("c_secure_text_entry")

    val defaultValue: String?
        get() =  axonUtils.getValueFromPropertyInstance(instance.getProperty("c_default_value"), "value")

    val accountMapping: String?
        get() = instance.stringValueWithPropertyName("c_account_map")

    val maximumLength: Number?
        get() = instance.numberValueWithPropertyName("c_maximum_length")

    val invalidMessage: String?
        get() = instance.stringValueWithPropertyName("c_invalid_message")

    val allowMultipleLines: Boolean
        get() = instance.booleanValueWithPropertyName("c_multiple_lines")

    /**
     * Returned as the stored string; nothing here compiles or applies it.
     */
    val validationRegex: String?
        get() = instance.stringValueWithPropertyName("c_validation_regex")

    override fun getResponseType(): String
        = "c_text"
}
