/*
 * Defines the contract for holding a task's ordered steps and the branches keyed by trigger step
 * id, and for choosing which step follows a given one from the recorded responses.
 */
package com.lorvirix.axon.managers.branch

import com.lorvirix.axon.managers.taskrunner.StepResponseController
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.Step

interface BranchManager {
    fun addStep(step: Step)
    fun steps(): MutableList<Step>
    fun addBranch(stepId: String, branch: Branch)
    fun branches(): LinkedHashMap<String, Branch>
    fun getNextStep(currentStep: Step, stepResponseController: StepResponseController): Step?
    fun getFirstStep(): Step?
    fun getReviewStep(): Step?
    fun getConsentReviewStep(): ConsentReviewStep
    fun clearAll()
    fun printContent(): String
    fun isBranchTrigger(stepId: String): Boolean
    fun getStepById(stepId: String): Step?
}
