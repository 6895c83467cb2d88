/*
 * Defines date comparisons between a step result and a condition value. The comparison methods
 * take no arguments, so they read whatever setValues last stored.
 */
package com.lorvirix.axon.managers.branch.dateevaluation

interface DateStepEvaluationDelegate {
    fun resultLessThanConditionValue(): Boolean
    fun resultLessThanOrEqualToConditionValue(): Boolean
    fun resultGreaterThanConditionValue(): Boolean
    fun resultGreaterThanOrEqualToConditionValue() : Boolean
    fun equal() : Boolean
    fun notEqual() : Boolean
    fun setValues(conditionValue: String?, result: String?, isDateOnly: Boolean)
}
