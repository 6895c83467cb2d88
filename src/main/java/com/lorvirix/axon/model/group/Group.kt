/*
 * Exposes a group record held in an ObjectInstance, reading each property by name from that
 * instance on every access, except the task list, which is parsed once and then kept. Both
 * list-valued properties are checked before use: a missing value gives null, a value that is not a
 * List throws RuntimeException, and a List holding any item of the wrong type throws
 * ClassCastException.
 */
package com.lorvirix.axon.model.group

import com.lorvirix.axon.model.base.AxonObject
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference

class Group(instance: ObjectInstance) : AxonObject(instance) {
    val name: String?
        get() {
            return instance.stringValueWithPropertyName("c_name")
        }

    val groupDescription: String?
        get() {
            return instance.stringValueWithPropertyName("c_description")
        }

    val accounts: List<ObjectId>?
        @Suppress("UNCHECKED_CAST")
        get() {
            // The value must be a list whose items are all ObjectIds
            val accountsValue: Any? = instance.valueForPropertyWithName("c_accounts")
            // An empty list is returned before the item type check runs, so an empty stored value
            // yields emptyList() rather than null.
            return when {
                accountsValue == null -> null
                accountsValue !is List<*> -> throw RuntimeException("Cannot cast $accountsValue as a List")
                accountsValue.isEmpty() -> emptyList()
                // The all check is what lets the unchecked cast hold; one stray item, for example
                // a String among three ObjectIds, falls through to the ClassCastException.
                accountsValue.all { it is ObjectId } -> accountsValue as List<ObjectId>
                else -> throw ClassCastException("Cannot convert items to type ${ObjectId::class}")
            }
        }

    val study: Reference?
        get() {
            return instance.referenceValueWithPropertyName("c_study")
        }

    /**
     * Cache for taskAssignments, set only when the stored task list has at least one item.
     */
    private var flows: MutableList<Reference>? = null

    val taskAssignments: List<Reference>?
        @Suppress("UNCHECKED_CAST")
        get() {
            if (flows == null) {
                // The value must be a list whose items are all PropertyInstances
                val tasksValue: Any? = instance.valueForPropertyWithName("c_group_tasks")
                val flowsValue: List<PropertyInstance>? = when {
                    tasksValue == null -> null
                    tasksValue !is List<*> -> throw RuntimeException("Cannot cast $tasksValue as a List")
                    tasksValue.isEmpty() -> emptyList()
                    tasksValue.all { it is PropertyInstance } -> tasksValue as List<PropertyInstance>
                    else -> throw ClassCastException("Cannot convert items to type ${PropertyInstance::class}")
                }
                // A null or empty task list leaves flows null, so the getter returns null rather
                // than an empty list and repeats the lookup on the next call.
                if (!flowsValue.isNullOrEmpty()) {
                    flows = mutableListOf()
                    // Each item's value is cast to Reference, throwing ClassCastException if it
                    // holds anything else.
                    for (f: PropertyInstance in flowsValue) {
                        // map flows
                        val ref: Reference = f.value as Reference
                        flows!!.add(ref)
                    }
                }
            }
            return flows
        }
}
