/*
 * Turns a task's step references into an ordered step tree. Expanded references become steps,
 * split into top-level steps and form items, with FormSteps indexed by id. The top-level list is
 * sorted by order. Each form item is then attached to its parent FormStep, and each form's items
 * are sorted the same way.
 */
package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.primitives.ObjectId
import java.util.Collections

class StepFactory(axonUtils: AxonUtils2, cortexParser: CortexParser) : AxonObjectFactory(axonUtils, cortexParser) {
    /**
     * Order values that convert to the same Int compare equal, and because Collections.sort is
     * stable, tied steps keep the order they had in task.steps.
     */
    private val stepComparator: Comparator<Step> = Comparator { s1, s2 ->
        when {
            s1.order.toInt() == s2.order.toInt() -> 0
            s1.order.toInt() > s2.order.toInt() -> 1
            else -> -1
        }
    }

    fun getExpandedSteps(task: Task): List<Step> {

        val topLevelSteps = mutableListOf<Step>()
        val formItemSteps = mutableListOf<Step>()
        val formStepsById = mutableMapOf<ObjectId, FormStep>()

        for (stepReference in task.steps) {
            // Unexpanded references yield null and add no step.
            val objectInstance = if (stepReference.isExpanded) {
                stepReference.expandedObjectReference
            } else {
                null
            }

            try {
                if (objectInstance != null) {
                    val step = createStep(objectInstance)

                    if (step.isFormItem) {
                        formItemSteps.add(step)
                    } else {
                        topLevelSteps.add(step)

                        if (step is FormStep) {
                            formStepsById[step.id] = step
                        }
                    }
                }
            } catch (e: InstanceObjectTypeNotFoundException) {
                // A reference whose step type can't be created is logged here and dropped, and the
                // loop goes on with the next reference.
                e.printStackTrace()
            }

        }

        Collections.sort(topLevelSteps, stepComparator)

        // Add formItemSteps to their parent step
        for (formItemStep in formItemSteps) {
            val formStepOpt = formItemStep.parentStep
            // Items whose parent id matches no top-level FormStep are dropped.
            val formStep = formStepsById[formStepOpt.id]

            if (formStep != null) {
                formStep.addFormItem(formItemStep)
            }
        }

        // Sort all formItems
        for (formStep in formStepsById.values) {
            Collections.sort(formStep.formItems, stepComparator)
        }

        // Form items are not in this list; they are reached through their FormStep.
        return topLevelSteps
    }
}
