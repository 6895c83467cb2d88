/*
 * Turns the "c_google_fit_permissions" list on the instance into MDPermission objects.
 * getQuantityTypes checks that the raw value is a list of PropertyInstance entries. The
 * permissions getter then reads six fixed keys from each entry's map. A new list is built on every
 * access.
 */
package com.lorvirix.axon.model.step

import com.lorvirix.axon.model.GoogleFit.MDPermission
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance

class GoogleFitPermissionsStep(instance: ObjectInstance) : QuestionStep(instance) {

    override fun getResponseType(): String
        = ""

    /**
     * Builds one [MDPermission] per configured Google Fit permission entry.
     */
    val permissions: ArrayList<MDPermission>
         @Suppress("UNCHECKED_CAST")
         get() {
            val permissions = ArrayList<MDPermission>()
            // A missing property makes getQuantityTypes return null, so the result is an empty
            // list.
            getQuantityTypes()?.forEach {
                val map = it.value as Map<String, PropertyInstance>
                // Each key must be present, and its value must have the cast type, or the getter
                // throws NullPointerException or ClassCastException. An integer order passes,
                // because it is a Number.
                val id = map["_id"]!!.value as String
                val type = map["c_type"]!!.value as String
                val subType = map["c_sub_type"]!!.value as String
                val readWrite = map["c_read_write_type"]!!.value as Number
                val order = map["c_order"]!!.value as Number
                val includeHistorical = map["c_include_historical"]!!.value as Boolean

                permissions.add(MDPermission(
                        id,
                        type,
                        subType,
                        readWrite,
                        order,
                        includeHistorical))
            }
            return permissions
        }

    @Suppress("UNCHECKED_CAST")
    private fun getQuantityTypes(): List<PropertyInstance>? {
        val value = instance.valueForPropertyWithName("c_google_fit_permissions") ?: return null
        if (value is List<*>) {
            return when {
                // An empty list returns at once, before any element check.
                value.isEmpty() -> emptyList()
                value.all { it is PropertyInstance } -> value as List<PropertyInstance>
                else -> throw ClassCastException("Cannot convert items to type ${PropertyInstance::class}")
            }
        }
        // A value that is present but not a list, such as a single string, throws instead of
        // returning null.
        throw RuntimeException("Cannot cast $value as a List")
    }
}
