/*
 * Passes a choice step unless it is visible, required and its string response is null or empty, in
 * which case it returns the empty-choice message. Hidden and optional steps pass without the
 * response being looked at.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.utils.LocalizationUtils

class TextChoiceResponseValidator constructor(
        private val context: Context,
        private val stepResponse: StringStepResponse,
        private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    val step: Step = stepResponse.step

    private fun getString(resId: Int) = localizationUtils.getLocalizedString(context, resId)

    override fun validate(): StepValidationResult {
        if (step.isHidden) {
            return StepValidationResult.Valid
        }
        // Null is treated as empty, but a whitespace-only string counts as an answer here, unlike
        // the blank checks in the picker validators.
        val response = stepResponse.response ?: ""
        return when {
            step.isOptional -> StepValidationResult.Valid
            response.isNotEmpty() -> StepValidationResult.Valid
            else -> StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), getString(R.string.md_text_choice_step_empty))
        }
    }
}
