package com.lorvirix.axon.ui.taskrunner.layouts

import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme

/**
 * This interface provide the needed methods every layout step class should implement
 */
interface StepLayout {

    /**
     * Initialize the layout with the apropiate information
     * @param taskTheme Theme style to apply to the layout
     */
    fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean = true)

    /**
     * Sets the callback that is notified when the step's response changes.
     */
    fun setStepCallback(stepCallback: StepCallback)
}
