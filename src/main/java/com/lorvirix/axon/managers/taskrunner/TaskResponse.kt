package com.lorvirix.axon.managers.taskrunner

import androidx.core.util.Pair
import com.lorvirix.axon.model.step.Step
import java.io.Serializable
import java.util.Date

/**
 * Class holding references to Output information about different step executions on a task.
 * May have one StepResult per completed step in a task
 */
class TaskResponse(identifier: String) : Serializable, Cloneable {
    var identifier: String
    var startDate: Date? = null
    var endDate: Date? = null

    var stepsAndResults: MutableMap<Step?, StepResponse<*>?>
        private set

    // Only the identifier is taken over; the results start empty
    constructor(taskResult: TaskResponse) : this(taskResult.identifier)

    init {
        this.identifier = identifier
        stepsAndResults = LinkedHashMap()
    }

    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        // super.clone would share the map, so a new one is built. Entries with a null key or value
        // are dropped, and each response is copied via copy() while steps are shared.
        val o = super.clone()
        (o as TaskResponse).stepsAndResults = LinkedHashMap()
        stepsAndResults.forEach { (k, v) ->
            if (k != null && v != null) {
                o.stepsAndResults.put(k, v.copy())
            }
        }
        return o
    }

    /**
     * Linear scan in insertion order; returns a pair of nulls when no step has this id.
     */
    fun getStepResponse(identifier: String): Pair<Step?, StepResponse<*>?> {
        stepsAndResults.keys.forEach { k ->
            if (k?.id?.stringRepresentation() == identifier) {
                return Pair(k, stepsAndResults.get(k))
            }
        }
        return Pair(null, null)
    }

    fun setStepResultForStep(step: Step, stepResult: StepResponse<*>?) {
        stepsAndResults.put(step, stepResult)
    }

    fun removeStepResultForStep(step: Step) {
        stepsAndResults.remove(step)
    }

}
