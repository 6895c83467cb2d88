/*
 * Completion step reading display flags, a success flag and an optional image from the instance;
 * every getter queries the instance again on each access.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class CompletionStep(instance: ObjectInstance) : Step(instance) {

    val noCompletionImage: Boolean
        get() = this.instance.booleanValueWithPropertyName("c_no_completion_image")

    /**
     * Backed by the "c_vertical" property.
     */
    val visible: Boolean
        get() = this.instance.booleanValueWithPropertyName("c_vertical")

    val stepImageFile: Facet?
        get() {
            val file = this.instance.fileValueWithPropertyName("c_image")
            // Null when no "c_image" file is set; otherwise that file's "content" facet.
            return file?.getFacet("content")
        }

    val success: Boolean
        get() = this.instance.booleanValueWithPropertyName("c_success")

    override fun getResponseType(): String
        = "c_completion"

}
