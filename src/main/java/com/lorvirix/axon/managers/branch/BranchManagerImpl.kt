/*
 * Keeps the steps in insertion order and a map from trigger step id to its branch, both filled by
 * callers and emptied together by clearAll. getNextStep asks the injected evaluator for a
 * destination id when the current step triggers a branch, and otherwise moves to the following
 * list entry. Lookups match steps by comparing id.stringRepresentation() with plain strings.
 */
package com.lorvirix.axon.managers.branch

import com.lorvirix.axon.managers.taskrunner.StepResponseController
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType

import java.util.LinkedList

import org.koin.core.KoinComponent
import org.koin.core.inject

class BranchManagerImpl : KoinComponent, BranchManager {

    /**
     * Resolves a branch to a destination step id against the collected responses; Koin supplies it
     * lazily on first use.
     */
    private val branchEvaluator: BranchEvaluator by inject()
    private val stepList = LinkedList<Step>()
    private val branchesByStep = LinkedHashMap<String, Branch>()

    override fun addBranch(stepId: String, branch: Branch) {
        // The first branch registered for a step id wins, and later ones for the same id are
        // ignored.
        if (!branchesByStep.containsKey(stepId)) {
            branchesByStep[stepId] = branch
        }
    }

    override fun addStep(step: Step) {
        // Disabled steps are never stored, so they cannot be returned as first, next or by id;
        // contains relies on the step's equality to skip duplicates.
        if (!stepList.contains(step) && !step.isDisabled) {
            stepList.add(step)
        }
    }

    override fun steps() = stepList

    override fun branches() = branchesByStep

    override fun getNextStep(currentStep: Step, stepResponseController: StepResponseController): Step? {
        val nextStepId = branchesByStep[currentStep.id.stringRepresentation()]
            ?.let { branch -> branchEvaluator.evaluateBranch(branch, stepResponseController) }
        // A resolved branch destination decides the next step, even when no such step exists
        if (nextStepId != null) {
            return stepList.firstOrNull { it.id.stringRepresentation() == nextStepId }
        }
        // Falls back to list order: with three steps and the current one at index 1 this returns
        // index 2, and at index 2 it returns null; a step absent from the list gives index -1 and
        // so yields the first step when the list is non-empty.
        return stepList.indexOf(currentStep).takeIf { stepList.size > it + 1 }?.let { stepList[it + 1] }
    }

    override fun getFirstStep(): Step? = stepList.firstOrNull()

    override fun getReviewStep(): Step? = stepList.firstOrNull { it.type == StepType.ReviewStep }

    /**
     * Throws NoSuchElementException when no consent review step was added.
     */
    override fun getConsentReviewStep(): ConsentReviewStep = stepList.first { it is ConsentReviewStep } as ConsentReviewStep

    override fun clearAll() {
        stepList.clear()
        branchesByStep.clear()
    }

    override fun printContent() =
        stepList.run {
            val stringBuilder = StringBuilder()
            forEach { step ->
                val isBranchTrigger = branchesByStep.containsKey(step.id.stringRepresentation())
                stringBuilder.append("Step #${step.order} name: ${step.name} trigger: $isBranchTrigger\n")
                if (isBranchTrigger) {
                    branchesByStep[step.id.stringRepresentation()]?.let { branch ->
                        stringBuilder.append("--> Branch '${branch.name}' Trigger Step: '${branch.triggerStep}' Default Dest: '${branch.defaultDestination}'\n")
                        branch.branchConditions.forEach { branchCondition ->
                            val selectorStep = branchCondition.selectorStep
                            stringBuilder.append("------> Branch Condition - Order: '${branchCondition.order}' Selector Step: '${branchCondition.selectorStep}' Dest Step: '${branchCondition.destinationStep}'\n")
                            branchCondition.selectorConditions.forEach { selectorCondition ->
                                stringBuilder.append("----------> When '${selectorStep}' response is ${selectorCondition.operator.name} Value: ${selectorCondition.value}\n")
                            }
                        }
                    }
                }
                stringBuilder.append("\n")
            }
            stringBuilder.toString()
        }

    override fun isBranchTrigger(stepId: String) = branchesByStep[stepId] != null

    override fun getStepById(stepId: String) = stepList.firstOrNull { it.id.stringRepresentation() == stepId }
}
