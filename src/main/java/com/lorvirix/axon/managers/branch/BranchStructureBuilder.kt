/*
 * Rebuilds the injected branch manager from a task, replacing its steps with the task's expanded
 * steps and registering each parsable branch under its trigger step id.
 */
package com.lorvirix.axon.managers.branch

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.managers.taskrunner.StepFactory
import com.lorvirix.axon.model.task.Task

import org.koin.core.KoinComponent
import org.koin.core.inject

class BranchStructureBuilder : KoinComponent {

    @VisibleForTesting
    val branchManager : BranchManager by inject()
    private val branchObjectParser: BranchObjectParser by inject()
    private val stepFactory: StepFactory by inject()

    fun build(task: Task) {
        branchManager.clearAll()
        // Step order here becomes the default next-step order in getNextStep.
        stepFactory.getExpandedSteps(task).forEach { branchManager.addStep(it) }
        task.branches.forEach {
            branchObjectParser.parseBranchObjectInstance(it.expandedObjectReference)?.let { branch ->
                branchManager.addBranch(branch.triggerStep, branch)
            }
        }
    }
}
