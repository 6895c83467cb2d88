/*
 * Describes a location question: whether to start from the device's current location, read from
 * the instance, plus a fixed default zoom.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class LocationStep(instance: ObjectInstance) : QuestionStep(instance) {

    val defaultZoomLevel = 10f
    val useCurrentLocation: Boolean
        get() = instance.booleanValueWithPropertyName("c_use_current_location")

    override fun getResponseType(): String
        = "c_location"
}
