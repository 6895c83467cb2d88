package com.lorvirix.axon.ui.taskrunner.layouts

/**
 * Implemented by layouts that can be one field of a form step.
 */
interface FormSubStep {
    /**
     * Notifies this sub step layout that its parent form layout has identified
     * an error in its fields
     */
    fun markErrorFields(stepId: String)

    /**
     * Its parent form layout notifies it that it must reset errored fields
     */
    fun resetErrorFieldsColors()
}
