/*
 * A form step that shows HTML from "c_html_content" and takes its response type from the instance.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class WebViewFormStep(instance: ObjectInstance) : FormStep(instance) {

    val htmlContent: String?
        get() = instance.stringValueWithPropertyName("c_html_content")

    /**
     * Throws if "c_result_type" is absent.
     */
    override fun getResponseType(): String
        = instance.stringValueWithPropertyName("c_result_type")!!
}
