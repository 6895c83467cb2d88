package com.lorvirix.axon.ui.taskrunner

import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step

/**
 * The review fragment is used to show the summary of task results before it gets submitted. Each result can be edited by tapping on
 * the corresponding row and this interface is used to route those clicks into the task runner activity.
 *
 * !!remark We could, in theory, use this interface any click-based event occurring in the summary list.
 */
interface ReviewStepRowClickHandler {

    /**
     * Should be called when the user taps a row corresponding to a step in the summary fragment.
     */
    fun onStepTappedForEdition(stepResult: StepResponse<*>)

    /**
     * This method is used from the review fragment to preview a captured image using full-screen display.
     */
    fun onImageCaptureStepTappedForFullScreen(step: Step, imageUrl: String)
}
