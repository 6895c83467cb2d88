/*
 * Question step for a form section; it reports an empty response type.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class FormSectionStep(instance: ObjectInstance) : QuestionStep(instance) {

    override fun getResponseType(): String
        = ""

}
