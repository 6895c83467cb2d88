/*
 * Accepts an email answer only when it is non-null and passes axonUtils2.validateEmail. Anything
 * else gets the md_email_step_empty message, whether the field was empty or only malformed.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.LocalizationUtils

class EmailResponseValidator(
    private val context: Context,
    private val stepResponse: StringStepResponse,
    private val localizationUtils: LocalizationUtils,
    private val axonUtils2: AxonUtils2,
) : StepResponseValidator {

    /**
     * The null test runs first, so the !! never sees null.
     */
    private fun isFieldConsideredValid(): Boolean =
        stepResponse.response != null && axonUtils2.validateEmail(stepResponse.response!!)

    override fun validate(): StepValidationResult {
        return when {
            isFieldConsideredValid() -> {
                StepValidationResult.Valid
            }

            else -> {
                // The Invalid result carries the step id in string form alongside the localized
                // text.
                StepValidationResult.Invalid(
                    stepResponse.step.id.stringRepresentation(),
                    localizationUtils.getLocalizedString(context, R.string.md_email_step_empty)
                )
            }
        }
    }
}
