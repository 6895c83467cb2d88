/*
 * Checks a numeric step's answer by parsing the response to a float and comparing it with the
 * step's optional minimum and maximum. The message chosen depends on which bounds exist. A
 * required step with a null or empty response fails before any range check. An optional step in
 * that case falls through to the range checks with a default answer. Bounds shown in messages
 * appear as decimals or as truncated integers, depending on the step's useDecimal flag.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.NumberStepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.utils.LocalizationUtils
import java.text.NumberFormat
import java.util.Locale

class NumericResponseValidator
constructor(private val context: Context,
            private val stepResponse: NumberStepResponse,
            private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        // The cast throws if the response's step is not a NumericStep, so this validator must only
        // be paired with numeric steps.
        val step = stepResponse.step as NumericStep
        // Presence is tested on minimum and maximum, but the float forms are later read with !!,
        // so minimumFloat and maximumFloat must be non-null whenever their counterparts are.
        val hasMin = step.minimum != null
        val hasMax = step.maximum != null
        // This is the answer an optional step gets when it has no response. Starting at the
        // minimum makes an empty optional answer pass the lower bound. Without a minimum it stays
        // 0.0 and is still compared with any maximum, so a maximum of 10 passes and a maximum of
        // -1 fails.
        var answer = 0.0f
        if (step.isOptional && hasMin) {
            answer = step.minimumFloat!!
        }
        val response = stepResponse.response
        if (response != null) {
            if (!response.toString().isEmpty()) {
                try {
                    // The response is a Number, whose text always has a dot as decimal separator,
                    // so parsing uses a dot whatever the device locale. It stops at the first
                    // unparseable character, so "12abc" gives 12.
                    // Text with no leading number throws and is reported as invalid.
                    answer = NumberFormat.getInstance(Locale.US).parse(response.toString())!!.toFloat()
                } catch (e: Exception) {
                    return StepValidationResult.Invalid(step.id.stringRepresentation(), localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default))
                }

            } else if (!step.isOptional) {
                return StepValidationResult.Invalid(step.id.stringRepresentation(), localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default))
            }
        } else if (!step.isOptional) {
            // A null response on a required step fails here. On an optional step it falls through
            // to the range checks with the default answer.
            return StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default))
        }
        // Both bounds are inclusive, so with a minimum of 1 and a maximum of 5, both 1 and 5 pass.
        val minOK = if (hasMin) answer >= step.minimumFloat!! else true
        val maxOK = if (hasMax) answer <= step.maximumFloat!! else true
        // When both bounds exist, either violation produces the same message, with the minimum and
        // then the maximum as its arguments.
        if (hasMin && hasMax) {
            if (!maxOK || !minOK) {
                return StepValidationResult.Invalid(step.id.stringRepresentation(),
                        localizationUtils.getLocalizedString(context, R.string.md_numeric_step_invalid,
                                if (step.useDecimal) {
                                    step.minimumFloat.toString()
                                } else {
                                    // Without useDecimal the bound is truncated toward zero for
                                    // display, so 2.9 shows as 2 while the comparison above still
                                    // used 2.9.
                                    step.minimumFloat!!.toInt().toString()
                                },
                                if (step.useDecimal) {
                                    step.maximumFloat.toString()
                                } else {
                                    step.maximumFloat!!.toInt().toString()
                                }
                        ))
            }
        } else {
            if (hasMin) {
                return if (!minOK) StepValidationResult.Invalid(step.id.stringRepresentation(),
                        localizationUtils.getLocalizedString(context, R.string.md_numeric_step_below_min,
                                if (step.useDecimal) {
                                    step.minimumFloat.toString()
                                } else {
                                    step.minimumFloat!!.toInt().toString()
                                }
                        ))
                else StepValidationResult.Valid

            } else {
                return if (hasMax) {
                    if (!maxOK) StepValidationResult.Invalid(step.id.stringRepresentation(),
                            localizationUtils.getLocalizedString(context, R.string.md_numeric_step_above_max,
                                    if (step.useDecimal) {
                                        step.maximumFloat.toString()
                                    } else {
                                        step.maximumFloat!!.toInt().toString()
                                    }
                            ))
                    else StepValidationResult.Valid
                } else {
                    StepValidationResult.Valid
                }
            }
        }
        // Reached only when both bounds exist and the answer lies within them; every other path
        // returns earlier.
        return StepValidationResult.Valid
    }
}
