/*
 * Open form step holding child steps; its own response type is empty.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.cortex.model.contextobjects.ObjectInstance

open class FormStep(instance: ObjectInstance) : QuestionStep(instance) {

    override fun getResponseType(): String
        = ""
    val formItems: MutableList<Step> = ArrayList()

    /**
     * Items are appended in call order, and duplicates are kept.
     */
    fun addFormItem(item: Step) {
        formItems.add(item)
    }
}
