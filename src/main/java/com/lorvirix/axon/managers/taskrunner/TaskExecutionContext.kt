package com.lorvirix.axon.managers.taskrunner

import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.model.step.Step
import java.time.ZonedDateTime
import org.koin.core.KoinComponent

/**
 * This class has all the necessary info to share between steps during the execution
 */
class TaskExecutionContext : KoinComponent {

    /**
     * The original response controller
     */
    @VisibleForTesting
    internal val originalResponseController = StepResponseController()

    /**
     * The original navigation sequence
     */
    @VisibleForTesting
    internal val originalNavigationSequence = StepNavigationSequence()

    /**
     * Editing options
     */
    @VisibleForTesting
    internal var editNavigationSequence: StepNavigationSequence? = null
    /**
     * Both editing fields are null outside an editing session; startEditing sets them and
     * resetEditingFields clears them together.
     */
    @VisibleForTesting
    internal var editResponseController: StepResponseController? = null

    /**
     * Returns the navigationSequence currently used, original or editing
     */
    @VisibleForTesting
    internal val currentNavigationSequence: StepNavigationSequence
        get() = editNavigationSequence ?: originalNavigationSequence

    /**
     * Returns the response controller currently used, original or editing
     */
    val currentResponseController: StepResponseController
        get() = editResponseController ?: originalResponseController

    /**
     * Return the current step
     */
    val currentStep: Step?
        get() = currentNavigationSequence.steps.lastOrNull()

    /**
     * Read anew on every access, using the system clock and default time zone.
     */
    val nowZoneTime: ZonedDateTime
        get() = ZonedDateTime.now()

    /**
     * Adds the next step to the navigation sequence
     */
    fun addStepToSequence(step: Step) {
        // During editing this pushes onto the edit sequence, leaving the original sequence
        // untouched.
        currentNavigationSequence.push(step)
    }

    /**
     * Removes and returns the last step that was added to the sequence
     */
    fun popLastStepFromSequence(): Step? {
        return currentNavigationSequence.pop()
    }

    /**
     * Adds the last response to the list of the done steps
     */
    fun saveStepResponse(stepResponse: StepResponse<*>) {
        // Responses are keyed by step id, so saving a step again replaces its earlier response.
        currentResponseController.responses[stepResponse.step.id.stringRepresentation()] = stepResponse
    }

    fun getStepResponseForStep(stepId: String): StepResponse<*>? {
        return currentResponseController.responses[stepId]
    }

    /**
     * Reads the original responses even while an editing session is open.
     */
    fun getOriginalStepResponseForStep(stepId: String): StepResponse<*>? {
        return originalResponseController.responses[stepId]
    }

    fun getResponsesForReviewStep(): List<StepResponse<*>> {
        return currentResponseController.getResponsesForReviewStep()
    }

    fun removeUnusedResponses() {
        // Keep only the responses of the steps in the current sequence
        val currentResponse = mutableMapOf<String, StepResponse<*>>()
        // Responses are collected before clearing, since clearing first would lose them.
        currentNavigationSequence.steps.forEach {  step ->
            val stepId = step.id.stringRepresentation()
            currentResponseController.responses[stepId]?.let {
                currentResponse[stepId] = it
            }
        }
        currentResponseController.responses.clear()
        currentResponseController.addAll(currentResponse)
    }


    /**
     * Adds the editing step to the list of navigation steps and add the list of original responses.
     */
    fun startEditing(step: Step) {
        // Edits work on a clone, so the original responses stay intact until commitEditChanges.
        // The edit sequence is set before addStepToSequence so the step lands there as its only
        // entry.
        editResponseController = originalResponseController.getClone()
        editNavigationSequence = StepNavigationSequence()
        addStepToSequence(step)
    }

    /**
     * Cancelling the editing and remove the optional changes
     */
    fun cancelEditing() {
        resetEditingFields()
    }

    /**
     * Checks that the values of all the questions are the same
     * @return true if all the values are the same for all the questions
     */
    fun checkSameAnswers(): Boolean {
        // If there is an editing session
        editResponseController?.let {
            // Compare the original responses with the edited ones
            val currentAnswers = originalResponseController.responses
            val newAnswers = it.responses

            // First check if both maps have the same size
            if (newAnswers.keys.size != currentAnswers.keys.size || !currentAnswers.keys.containsAll(newAnswers.keys)) {
                // Equal sizes plus containment means both maps hold exactly the same keys.
                return false
            }

            // If all keys match, compare the values
            if (newAnswers.keys.isNotEmpty()) {
                for (key in newAnswers.keys) {
                    val currentAnswer = currentAnswers[key]?.response
                    val newAnswer = newAnswers[key]?.response
                    if (currentAnswer != newAnswer) {
                        return false
                    }
                }
            }
            return true
        }
        // Without an editing session the answers never count as the same.
        return false
    }

    /**
     * Commit the changes made in the editing mode
     */
    fun commitEditChanges(editedBranches: Boolean) {
        // Remove the editing step from the stack
        originalNavigationSequence.pop()
        if (editedBranches) {
            // If there was changes in the branches
            val steps = if (editNavigationSequence != null && editNavigationSequence!!.steps != null) {
                editNavigationSequence!!.steps
            } else {
                null
            }
            if (steps != null) {
                // Example: original [A, B, C] after the pop, edit sequence [B, E]. B sits at index
                // 1, so A is kept and the result is [A, B, E]. An index of 0 or -1 keeps nothing
                // before the edited steps.
                val endEditingIndex = originalNavigationSequence.lastIndexOf(steps.first())
                val unmodifiedPart = ArrayList<Step>()
                if (endEditingIndex > 0) {
                    unmodifiedPart.addAll(originalNavigationSequence.steps.subList(0, endEditingIndex))
                }

                // Add the new part of steps
                originalNavigationSequence.steps.clear()
                originalNavigationSequence.steps.addAll(unmodifiedPart)
                originalNavigationSequence.steps.addAll(steps)
            }
        }
        // Replace the original responses with the edited ones
        editResponseController?.let {
            // The edited responses replace the originals wholesale rather than merging.
            originalResponseController.clear()
            originalResponseController.addAll(it.responses)
        }
        // Reset the controllers
        resetEditingFields()
    }

    /**
     * Gets if the current step is the first editing step
     * @return true if it is the first editing step
     */
    fun isFirstEditingStep(stepId: String): Boolean {
        editNavigationSequence?.let {
            // Only true while the edit sequence still holds just the step passed to startEditing.
            if (it.steps != null && it.steps.size == 1) {
                return it.steps.first().id.stringRepresentation() == stepId
            }
        }
        return false
    }

    @VisibleForTesting
    internal fun resetEditingFields() {
        editNavigationSequence = null
        editResponseController = null
    }
}
