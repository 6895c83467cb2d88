/*
 * Enumerates the comparison operators a branch condition can apply.
 */
package com.lorvirix.axon.managers.branch

enum class ConditionOperator {
    EQUALS_TO,
    NOT_EQUALS_TO,
    LESS_THAN,
    LESS_OR_EQUALS_THAN,
    GREATER_THAN,
    GREATER_OR_EQUALS_THAN,
    CONTAINS
}
