/*
 * Describes an image-capture question by reading its camera choice, accessibility texts and
 * template image from the wrapped instance on every access, with nothing cached.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ImageCaptureStep(instance: ObjectInstance) : QuestionStep(instance) {

    /**
     * True only when "c_camera" is exactly "front"; null or any other value gives false.
     */
    fun useFrontFacingCamera(): Boolean = instance.stringValueWithPropertyName("c_camera") == "front"

    val accessibilityInstructions: String?
        get() = instance.stringValueWithPropertyName("c_accessibility_instructions")

    val accessibilityHint: String?
        get() = instance.stringValueWithPropertyName("c_accessibility_hint")

    val templateFile: Facet?
        get() = instance.fileValueWithPropertyName("c_image")?.getFacet("content")

    override fun getResponseType(): String
        = "c_image_capture"
}
