/*
 * Pairs a comparison operator with the string value it compares against.
 */
package com.lorvirix.axon.managers.branch

class SelectorCondition(val operator: ConditionOperator, val value: String) {
}
