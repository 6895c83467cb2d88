package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.Step
import java.util.Stack

class StepNavigationSequence {
    val steps = Stack<Step>()

    /**
     * Clears step history
     */
    fun clear() {
        steps.clear()
    }

    /**
     * Returns the last index of a step in the sequence, or -1 if it is absent
     */
    fun lastIndexOf(step: Step): Int {
        val listIterator = steps.listIterator(steps.size)
        while (listIterator.hasPrevious()) {
            val state = listIterator.previous()
            // Matches by id string rather than by identity, so a different Step instance with the
            // same id counts as found.
            if (state.id.stringRepresentation() == step.id.stringRepresentation()) {
                // After previous(), nextIndex() is the index of the element just returned.
                return listIterator.nextIndex()
            }
        }

        return -1
    }

    /**
     * Removes and returns step from tail of sequence
     */
    fun pop(): Step? {
        // Stack.pop throws on an empty stack, so an empty sequence returns null instead.
        return if (steps.isEmpty()) {
            null
        } else {
            steps.pop()
        }
    }

    /**
     * Push a step to the end of the step sequence
     */
    fun push(step: Step) {
        steps.push(step)
    }
}
