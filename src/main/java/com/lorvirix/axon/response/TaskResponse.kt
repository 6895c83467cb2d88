/*
 * Exposes a task response's account, task, end time, UUID and completion flags as getters that
 * read the wrapped instance on every access. Dates are parsed with the CortexParser passed to the
 * constructor. A nested comparator orders responses by the instance's update time.
 */
package com.lorvirix.axon.response

import com.lorvirix.axon.model.base.AxonObject
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.Reference
import java.util.Comparator
import java.util.Date
import java.util.UUID

class TaskResponse(instance: ObjectInstance, @JvmField val cortexParser: CortexParser) : AxonObject(instance) {

    val account: Reference?
        get() = instance.referenceValueWithPropertyName("c_account")

    /**
     * Comes from c_end, not from the instance's updated field that ByDateComparator uses.
     */
    val lastUpdatedTime: Date?
        get() = instance.dateValueWithPropertyName("c_end", cortexParser)

    val task: Reference?
        get() = instance.referenceValueWithPropertyName("c_task")

    @get:JvmName("getUUID")
    val uuid: UUID?
        get() = instance.UUIDValueWithPropertyName("c_uuid")

    val isCompleted: Boolean
        get() = instance.booleanValueWithPropertyName("c_completed")

    val isSuccess: Boolean
        get() = instance.booleanValueWithPropertyName("c_success")

    class ByDateComparator : Comparator<TaskResponse> {
        override fun compare(tr1: TaskResponse, tr2: TaskResponse): Int {
            // Requires tr1's updated date to be non-null. The order is ascending, so earlier
            // updates sort first.
            return tr1.instance.updated!!.compareTo(tr2.instance.updated)
        }
    }

}
