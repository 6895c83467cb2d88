/*
 * Validates a free-text step in layers. Hidden steps pass. A non-empty answer must fully match the
 * step's optional regex and then any account-specific rule for mobile or password mappings. An
 * empty answer passes only when the step is optional, and the isInForm flag only picks which
 * empty-field message is returned.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.TextStepResponse
import com.lorvirix.axon.model.step.TextStep
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.LocalizationUtils
import java.util.regex.Pattern

class TextResponseValidator constructor(
        private val context: Context,
        private val stepResponse: TextStepResponse,
        private val isInForm: Boolean,
        private val localizationUtils: LocalizationUtils,
        private val axonUtils: AxonUtils2
) : StepResponseValidator {

    /**
     * The cast runs at construction, so building this validator for a step that is not a TextStep
     * throws before validate() is ever called.
     */
    val step = stepResponse.step as TextStep

    private fun getString(resId: Int) = localizationUtils.getLocalizedString(context, resId)

    private fun isTextValid(textEntry: String): Boolean {
        // matches() requires the whole entry to fit the pattern, so with \d+ the text 123 passes
        // but 12a fails. The pattern is compiled again on every call.
        if (step.validationRegex != null) return Pattern.compile(step.validationRegex!!).matcher(textEntry).matches()
        return true
    }

    override fun validate(): StepValidationResult {
        if (step.isHidden) {
            return StepValidationResult.Valid
        }
        val response = stepResponse.response ?: ""
        val stepId = stepResponse.step.id.stringRepresentation()
        return when {
            // Non-empty answers are checked even on optional steps; optionality only excuses an
            // empty answer.
            response.isNotEmpty() -> {
                when {
                    isTextValid(response) -> {
                        // accountMapping values other than mobile and password, including null,
                        // accept any text that passed the regex.
                        when(step.accountMapping) {
                            "mobile" -> {
                                when {
                                    axonUtils.validateMobile(response) ->  StepValidationResult.Valid
                                    else -> StepValidationResult.Invalid(stepId, getString(R.string.md_text_step_invalid_mobile))
                                }
                            }
                            "password" -> {
                                when {
                                    // Strength is checked before the match, so a weak password
                                    // reports weakness even if the confirmation matches. Both
                                    // passwordStrong and verifiedPasswordValue come from the
                                    // response object and are not computed here.
                                    stepResponse.passwordStrong -> {
                                        when {
                                            response == stepResponse.verifiedPasswordValue -> StepValidationResult.Valid
                                            else -> StepValidationResult.Invalid(stepId, getString(R.string.md_step_body_text_no_match))
                                        }
                                    }
                                    else -> StepValidationResult.Invalid(stepId, getString(R.string.md_step_body_text_weak_password))
                                }
                            }
                            else -> {
                                StepValidationResult.Valid
                            }
                        }
                    }
                    else -> {
                        when {
                            // A non-empty invalidMessage from the step replaces the generic
                            // not-valid text.
                            step.invalidMessage.isNullOrEmpty() -> {
                                StepValidationResult.Invalid(stepId, getString(R.string.md_step_body_text_not_valid))
                            }
                            else -> {
                                StepValidationResult.Invalid(stepId, step.invalidMessage!!)
                            }
                        }
                    }
                }
            }
            step.isOptional -> StepValidationResult.Valid
            else -> StepValidationResult.Invalid(stepId, if (isInForm) getString(R.string.md_boolean_step_not_valid) else getString(R.string.md_hint_step_body_text_empty_field))
        }
    }
}
