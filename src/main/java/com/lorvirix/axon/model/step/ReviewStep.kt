/*
 * Groups other steps for review in a mutable list that starts empty.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ReviewStep(instance: ObjectInstance) : Step(instance) {

    val steps: MutableList<Step> = ArrayList()

    override fun getResponseType(): String
        = ""
}
