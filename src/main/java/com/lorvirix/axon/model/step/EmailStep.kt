/*
 * Question step for email input, reporting the "c_email" response type.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class EmailStep(instance: ObjectInstance) : QuestionStep(instance) {

    override fun getResponseType(): String
        = "c_email"
}
