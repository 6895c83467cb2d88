/*
 * Barcode scanner question step reporting the "c_barcode_scanner" response type. Its accessibility
 * hint and instruction strings are read again from the instance on every access.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class BarcodeScannerStep(instance: ObjectInstance) : QuestionStep(instance) {

    override fun getResponseType(): String
        = "c_barcode_scanner"

    val accessibilityHint: String?
        get() = this.instance.stringValueWithPropertyName("c_accessibility_hint")

    val accessibilityInstructions: String?
        get() = this.instance.stringValueWithPropertyName("c_accessibility_instructions")

}
