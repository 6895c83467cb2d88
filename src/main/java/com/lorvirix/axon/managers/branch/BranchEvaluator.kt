/*
 * Chooses the step a branch leads to by testing its conditions against recorded step responses.
 * evaluateBranch walks the branch's conditions, fetches the response stored for each condition's
 * selector step from the StepResponseController, and returns the destination of the first
 * condition that checkBranchCondition accepts, or else the default destination.
 * checkBranchCondition requires every selector condition to pass testAtomicCondition, which picks
 * a comparer from the step type: numeric, text, choice, boolean or date, with time-of-day values
 * converted to seconds first. Date comparisons go through an injected delegate whose values are
 * set immediately before each comparison.
 */
package com.lorvirix.axon.managers.branch

import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.managers.branch.dateevaluation.DateStepEvaluationDelegate
import com.lorvirix.axon.managers.taskrunner.BooleanStepResponse
import com.lorvirix.axon.managers.taskrunner.NumberStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponseController
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.utils.DateTimeFormatFactory
import org.koin.core.KoinComponent
import org.koin.core.inject

class BranchEvaluator : KoinComponent {

    /**
     * Both collaborators are resolved lazily through Koin on first use, so a Koin context
     * providing them must be started before any date or time-of-day condition is evaluated.
     */
    private val dateTimeFormatFactory: DateTimeFormatFactory by inject()
    private val dateStepEvaluationDelegate: DateStepEvaluationDelegate by inject()

    /**
     * Evaluates and gets the next destination step (the default destination or the
     * destination step of the first matching branch condition)
     */
    fun evaluateBranch(
        branch: Branch,
        stepResponseController: StepResponseController
    ): String {
        // Kept when no condition matches, including when the branch has no conditions or none of
        // its selector steps has a recorded response.
        var destinationId: String = branch.defaultDestination

        // Conditions are checked in list order and the first match wins; if the second and third
        // both match, the second one's destination is returned.
        for (branchCondition in branch.branchConditions) {
            // Responses are looked up by the selector step's id; a missing entry makes this
            // condition be skipped rather than end the search.
            val stepResponse: StepResponse<*>? =
                stepResponseController.responses[branchCondition.selectorStep] as StepResponse<*>?
            val step: Step? = stepResponse?.step

            if (stepResponse != null && step != null) {
                val conditionMatches: Boolean =
                    checkBranchCondition(
                        step = step,
                        branchCondition = branchCondition,
                        stepResponse = stepResponse
                    )

                if (conditionMatches) {
                    destinationId = branchCondition.destinationStep
                    break
                }
            }
        }
        return destinationId
    }

    /**
     * Called by evaluateBranch only for conditions whose selector step has a response with a step
     * attached.
     */
    @VisibleForTesting
    internal fun checkBranchCondition(
        step: Step,
        branchCondition: BranchCondition,
        stepResponse: StepResponse<*>
    ): Boolean {
        val stepType: StepType = step.type
        // Selector conditions combine with AND: each one must hold against the same response, and
        // an empty list counts as no match rather than an automatic match.
        val selectorConditions: MutableList<SelectorCondition> =
            branchCondition.selectorConditions
        return if (selectorConditions.isNotEmpty()) {
            selectorConditions.all { selectorCondition ->
                val operator: ConditionOperator = selectorCondition.operator
                val value: String = selectorCondition.value
                testAtomicCondition(
                    stepType,
                    operator,
                    value,
                    stepResponse
                )
            }
        } else {
            false
        }
    }

    /**
     * Compares one selector condition against one response, choosing the comparison by step type;
     * WebView steps recurse once with a translated step type.
     */
    @VisibleForTesting
    internal fun testAtomicCondition(
        stepType: StepType,
        atomicOperator: ConditionOperator,
        atomicValue: String,
        stepResponse: StepResponse<*>?
    ): Boolean {

        //if the value is not present
        if (stepResponse == null) return false
        // A response whose value is null cannot satisfy any operator.
        val result: Any = stepResponse.response ?: return false

        // Stays false for step types with no case below and when a time-of-day string cannot be
        // parsed.
        var isConditionMet = false
        when (stepType) {
            // Date answers arrive as strings; the DateStep itself says whether only the date part
            // counts, and that flag is passed on to the delegate.
            StepType.Date ->
                isConditionMet =
                    compareDates(
                        operator = atomicOperator,
                        value = atomicValue,
                        result = result as String,
                        isDateOnly = (stepResponse.step as DateStep).isDateOnly
                    )

            StepType.TimeOfDay -> {
                // Both the condition value and the answer are turned into seconds by the factory,
                // so times of day are compared as numbers; a NumberFormatException leaves the
                // condition unmet.
                try {
                    isConditionMet = compareNumbers(
                        operator = atomicOperator,
                        value = dateTimeFormatFactory.secondsFromHourOfDay(atomicValue),
                        result = dateTimeFormatFactory.secondsFromHourOfDay(result as String)
                    )
                } catch (nfe: NumberFormatException) {
                    nfe.printStackTrace()
                }
            }
            // The condition value must parse as a Double, and the answer may be any Number type;
            // "3" against an answer of 3 compares 3.0 with 3.0.
            StepType.TimeInterval, StepType.IntegerScale, StepType.ContinuousScale, StepType.Numeric ->
                isConditionMet =
                    compareNumbers(
                        operator = atomicOperator,
                        value = atomicValue.toDouble(),
                        result = (result as Number).toDouble()
                    )

            StepType.ImageChoice, StepType.TextChoice -> {
                // Multiple selections are stored joined by colons, so "red:blue" becomes ["red",
                // "blue"] and each entry is compared on its own.
                val choices: Array<String> =
                    (result as String).split(":")
                        .toTypedArray()
                isConditionMet = compareChoices(operator = atomicOperator, value = atomicValue, results = choices)
            }
            // The condition string is read by booleanValueOf, so a condition value of "Yes"
            // matches a true answer.
            StepType.Boolean ->
                isConditionMet = compareBooleans(
                    operator = atomicOperator,
                    value = booleanValueOf(atomicValue),
                    result = result as Boolean
                )

            // All of these answer types are compared as plain strings.
            StepType.Email, StepType.Autocomplete, StepType.TextScale, StepType.ValuePicker, StepType.BarcodeScanner, StepType.Text -> isConditionMet =
                compareTexts(operator = atomicOperator, value = atomicValue, result = result as String)

            StepType.WebView -> {
                with(result as String) {
                    // The step's declared response type selects which comparison to reuse; the
                    // stored answer is a string, so it is converted to a Double or Boolean and
                    // wrapped in a new response before recursing. String.toBoolean gives true only
                    // for "true" in any letter case, and unknown response types never match.
                    isConditionMet = when (stepResponse.step.responseType) {
                        "c_text" -> testAtomicCondition(
                            stepType = StepType.Text,
                            atomicOperator = atomicOperator,
                            atomicValue = atomicValue,
                            stepResponse = stepResponse
                        )
                        "c_numeric" -> testAtomicCondition(
                            stepType = StepType.Numeric,
                            atomicOperator = atomicOperator,
                            atomicValue = atomicValue,
                            stepResponse = NumberStepResponse(
                                step = stepResponse.step,
                                response = result.toDouble()
                            )
                        )
                        "c_boolean" -> testAtomicCondition(
                            stepType = StepType.Boolean,
                            atomicOperator = atomicOperator,
                            atomicValue = atomicValue,
                            stepResponse = BooleanStepResponse(
                                step = stepResponse.step,
                                response = result.toBoolean()
                            )
                        )
                        "c_instruction" -> testAtomicCondition(
                            stepType = StepType.Instruction,
                            atomicOperator = atomicOperator,
                            atomicValue = atomicValue,
                            stepResponse = BooleanStepResponse(
                                step = stepResponse.step,
                                response = result.toBoolean()
                            )
                        )
                        else -> false
                    }
                }
            }
            else -> {
            }
        }
        return isConditionMet
    }

    /**
     * Accepts "1", "yes" or "true" in any letter case as true; anything else, such as "0" or "on",
     * is false.
     */
    @VisibleForTesting
    internal fun booleanValueOf(value: String): Boolean =
        value.equals("1", true) ||
                value.equals("yes", true) ||
                value.equals("true", true)

    @VisibleForTesting
    internal fun compareBooleans(
        operator: ConditionOperator,
        value: Boolean,
        result: Boolean
    ): Boolean {
        // Only the two equality operators apply to booleans; ordering or CONTAINS operators give
        // false.
        return when (operator) {
            ConditionOperator.EQUALS_TO -> result == value
            ConditionOperator.NOT_EQUALS_TO -> result != value
            else -> false
        }
    }

    @VisibleForTesting
    internal fun compareNumbers(operator: ConditionOperator, value: Number, result: Number): Boolean {
        // Equality compares the Number objects. Ordering compares both as Double, so result 2.7
        // GREATER_THAN 2.0 holds.
        return when (operator) {
            // The numeric case passes two Doubles, so 3.0 EQUALS_TO 3.0 holds by value.
            ConditionOperator.EQUALS_TO -> result == value
            ConditionOperator.NOT_EQUALS_TO -> result != value
            ConditionOperator.LESS_THAN -> result.toDouble() < value.toDouble()
            ConditionOperator.LESS_OR_EQUALS_THAN -> result.toDouble() <= value.toDouble()
            ConditionOperator.GREATER_THAN -> result.toDouble() > value.toDouble()
            ConditionOperator.GREATER_OR_EQUALS_THAN -> result.toDouble() >= value.toDouble()
            else -> false
        }
    }

    @VisibleForTesting
    internal fun compareTexts(operator: ConditionOperator, value: String, result: String): Boolean {
        // Both checks are case-sensitive: "Yes" CONTAINS "yes" is false, and a compareTo of zero
        // means the two strings are identical.
        return when (operator) {
            ConditionOperator.CONTAINS -> result.contains(value)
            ConditionOperator.NOT_EQUALS_TO -> result.compareTo(value) != 0
            ConditionOperator.EQUALS_TO -> result.compareTo(value) == 0
            else -> false
        }
    }

    @VisibleForTesting
    internal fun compareChoices(
        operator: ConditionOperator,
        value: String,
        results: Array<String>
    ): Boolean {
        return when (operator) {
            // True if any single selection contains the value as a substring; ["red", "blue"]
            // CONTAINS "lu" holds.
            ConditionOperator.CONTAINS -> results.any { containsResult ->
                compareTexts(
                    operator = ConditionOperator.CONTAINS,
                    value = value,
                    result = containsResult
                )
            }
            // Equality requires exactly one selection and that it equals the value, so ["a", "b"]
            // EQUALS_TO "a" is false.
            ConditionOperator.EQUALS_TO -> {
                results.size == 1 && compareTexts(
                    operator = ConditionOperator.EQUALS_TO,
                    value = value,
                    result = results[0]
                )
            }
            ConditionOperator.NOT_EQUALS_TO -> {
                // Reduces to "not exactly one selection equal to the value": ["a"] NOT_EQUALS_TO
                // "a" is false, while ["a", "b"] NOT_EQUALS_TO "a" and ["b"] NOT_EQUALS_TO "a" are
                // both true.
                !(results.size == 1 && !compareTexts(
                    operator = ConditionOperator.NOT_EQUALS_TO,
                    value = value,
                    result = results[0]
                ))
            }
            else -> false
        }
    }

    @VisibleForTesting
    internal fun compareDates(
        operator: ConditionOperator,
        value: String,
        result: String,
        isDateOnly: Boolean
    ): Boolean {

        // The delegate is a single injected instance holding the last values set, so setValues
        // must run before each comparison and overwrites whatever an earlier evaluation left
        // there.
        dateStepEvaluationDelegate.apply { setValues(value, result, isDateOnly) }
        // Operators other than equality and ordering, such as CONTAINS, give false for dates.
        return when (operator) {
            ConditionOperator.NOT_EQUALS_TO -> dateStepEvaluationDelegate.notEqual()
            ConditionOperator.EQUALS_TO -> dateStepEvaluationDelegate.equal()
            ConditionOperator.GREATER_THAN -> dateStepEvaluationDelegate.resultGreaterThanConditionValue()
            ConditionOperator.GREATER_OR_EQUALS_THAN -> dateStepEvaluationDelegate.resultGreaterThanOrEqualToConditionValue()
            ConditionOperator.LESS_THAN -> dateStepEvaluationDelegate.resultLessThanConditionValue()
            ConditionOperator.LESS_OR_EQUALS_THAN -> dateStepEvaluationDelegate.resultLessThanOrEqualToConditionValue()
            else -> false
        }
    }
}
