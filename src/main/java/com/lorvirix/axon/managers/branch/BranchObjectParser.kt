/*
 * Turns a branch object instance into a Branch with its conditions, reading fixed property names
 * and returning null when a required one is missing. Each entry of the conditions list becomes a
 * BranchCondition holding selector conditions built from operator and value lists paired by
 * position, and conditions that fail to parse are dropped.
 */
package com.lorvirix.axon.managers.branch

import androidx.annotation.VisibleForTesting

import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.contextobjects.StringPropertyInstance
import com.lorvirix.cortex.model.primitives.Reference

class BranchObjectParser {

    fun parseBranchObjectInstance(objectInstance: ObjectInstance): Branch? {

        val branchName = objectInstance.stringValueWithPropertyName("c_name")
        val branchTriggerStep = objectInstance.referenceValueWithPropertyName("c_trigger")?.id?.stringRepresentation()
        val defaultDestinationStep = objectInstance.referenceValueWithPropertyName("c_default_destination")?.id?.stringRepresentation()
        val branchConditions = objectInstance.valueForPropertyWithName("c_conditions") as List<PropertyInstance>

        var parsedBranch: Branch? = null

        // Name, trigger and default destination are all required; the conditions are added only
        // when all three are present.
        if (branchName != null && branchTriggerStep != null && defaultDestinationStep != null) {
            parsedBranch = Branch(branchName, branchTriggerStep, defaultDestinationStep)
            parsedBranch.branchConditions.apply {
                // Keeps the parsed conditions sorted ascending by order, so orders 3, 1, 2 end up
                // as 1, 2, 3.
                addAll(branchConditions.mapNotNull { parseBranchConditionProperty(it) }
                    .sortedWith(Comparator { first, second -> first.order - second.order }))
            }
        }

        return parsedBranch
    }

    @VisibleForTesting
    internal fun parseBranchConditionProperty(branchConditionProperty: PropertyInstance): BranchCondition? = (branchConditionProperty.value as Map<String, PropertyInstance?>).run {
        // Each key may be absent or hold a null value, and either case leaves the field null.
        val selectorStep = get("c_selector")?.value as Reference?
        val destinationStep = get("c_destination")?.value as Reference?
        val operators = get("c_operators")?.value as List<*>?
        val values = get("c_values")?.value as List<*>?
        val order = (get("c_order")?.value as Number?)?.toInt()

        var parsedCondition: BranchCondition? = null

        // All five fields are required, and values must have at least as many entries as
        // operators, since both are read by the same index.
        if (order != null && selectorStep != null && destinationStep != null && operators != null && values != null) {
            val branchCondition = BranchCondition(order,
                selectorStep.id.stringRepresentation(),
                destinationStep.id.stringRepresentation())
            operators.forEachIndexed { index: Int, op: Any? ->
                parseSelectorConditionProperty(op as StringPropertyInstance, values[index] as StringPropertyInstance)?.let {
                    branchCondition.selectorConditions?.add(it)
                }
            }
            // A condition without any parsable selector condition is dropped
            if (branchCondition.selectorConditions?.size != 0) {
                parsedCondition = branchCondition
            }
        }
        parsedCondition
    }

    @VisibleForTesting
    internal fun parseSelectorConditionProperty(
        operatorInstance: StringPropertyInstance,
        valueInstance: StringPropertyInstance
    ): SelectorCondition? =
        parseConditionOperator(operatorInstance.getValue())?.let { conditionOperator ->
            valueInstance.getValue()?.let { value ->
                SelectorCondition(conditionOperator, value)
            }
        }

    /**
     * Maps the stored operator strings to ConditionOperator; any other string, including a
     * different casing, gives null.
     */
    @VisibleForTesting
    internal fun parseConditionOperator(operator: String) =
        when (operator) {
            "greater_than" -> ConditionOperator.GREATER_THAN
            "less_than" -> ConditionOperator.LESS_THAN
            "greater_than_or_equal_to" -> ConditionOperator.GREATER_OR_EQUALS_THAN
            "less_than_or_equal_to" -> ConditionOperator.LESS_OR_EQUALS_THAN
            "equals" -> ConditionOperator.EQUALS_TO
            "not_equals" -> ConditionOperator.NOT_EQUALS_TO
            "contains" -> ConditionOperator.CONTAINS
            else -> null
        }
}
