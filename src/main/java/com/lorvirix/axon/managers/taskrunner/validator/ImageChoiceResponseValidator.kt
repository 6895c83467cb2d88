/*
 * Accepts an image choice answer as soon as the response string is non-null and not blank. Its
 * content is not compared with the step's choices, and a missing answer gets the default
 * invalid-answer text.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.LocalizationUtils

class ImageChoiceResponseValidator(
    private val context: Context,
    private val stepResponse: StringStepResponse,
    private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    override fun validate(): StepValidationResult =
        when {
            stepResponse.response.isNullOrBlank() -> StepValidationResult.Invalid(
                stepResponse.step.id.stringRepresentation(),
                localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default)
            )

            else -> StepValidationResult.Valid
        }
}
