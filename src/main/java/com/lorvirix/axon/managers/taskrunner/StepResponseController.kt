/*
 * Holds step responses by key in insertion order and hands out copies or a filtered list for the
 * review screen.
 */
package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep

class StepResponseController : Cloneable {
    val responses = linkedMapOf<String, StepResponse<*>>()

    fun addAll(responses: Map<String, StepResponse<*>>) {
        this.responses.putAll(responses)
    }

    fun clear() {
        responses.clear()
    }

    /**
     * Shallow Object.clone: the clone shares this same responses map.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * A new map whose values come from each response's copy().
     */
    fun getClone(): StepResponseController {
        val controller = StepResponseController()

        for ((key, value) in responses) {
            controller.responses[key] = value.copy()
        }

        return controller
    }

    fun getResponsesForReviewStep(): List<StepResponse<*>> {
        val retVal = ArrayList<StepResponse<*>>()
        for (response in responses.values) {
            val isGoogleFitPermissionsStep = response.step is GoogleFitPermissionsStep
            val isCompletionStep = response.step is CompletionStep

            // Hidden steps, Google Fit permission steps and completion steps are left out of the
            // review list.
            if (!response.step.isHidden && !isGoogleFitPermissionsStep && !isCompletionStep) {
                retVal.add(response)
            }
        }

        return retVal
    }
}
