/*
 * Validates text-step input as the user enters it, returning Valid, or Invalid with the step id
 * and a message. validate checks the hidden, non-empty and optional cases in that order. It routes
 * non-empty input by the step's account mapping to mobile checking, to a password strength check
 * through MdAxon, or to the step's optional regex.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import android.os.Bundle
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.model.step.TextStep
import com.lorvirix.axon.utils.AxonUtils2
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * [LiveResponseValidator] implementation for Text Step
 */
internal class LiveTextResponseValidator(
    val context: Context,
    val axon: MdAxon,
    val step: TextStep,
    val axonUtils: AxonUtils2
) : LiveResponseValidator<String> {

    companion object {
        /**
         * Milliseconds to wait before asking for the password strength.
         */
        const val PASSWORD_STRENGTH_VALIDATION_DELAY = 250L
    }

    /**
     * Runs on the IO dispatcher; delay suspends before the strength check, so cancelling the
     * coroutine during that pause skips validatePasswordStrength.
     */
    suspend fun validateEnteredPassword(enteredText: String): StepValidationResult = withContext(Dispatchers.IO) {
        val strength = run {

            // wait briefly before checking the password strength
            delay(PASSWORD_STRENGTH_VALIDATION_DELAY)

            withContext(Dispatchers.IO) {
                axon.validatePasswordStrength(enteredText)
            }
        }

        when {

            // A fault takes precedence over isValid, so its message is reported even if the
            // strength result also claims validity.
            strength.fault != null -> StepValidationResult.Invalid(
                step.id.stringRepresentation(),
                strength.fault!!.message
            )
            strength.isValid -> StepValidationResult.Valid
            else -> {
                // Suggestions are stored under the key "data" as a serializable list, empty when
                // there are none, and attached to the Invalid result alongside the warning text.
                val bundle = Bundle().apply {
                    putSerializable("data", mutableListOf<String>().also {
                        it.addAll(strength.suggestions
                            ?: listOf())
                    } as java.io.Serializable)
                }

                StepValidationResult.Invalid(
                    step.id.stringRepresentation(),
                    strength.warning!!,
                    bundle
                )
            }
        }
    }

    private fun isTextValid(textEntry: String): Boolean {
        val regex = step.validationRegex
        return if (regex != null) {
            Pattern.compile(regex).matcher(textEntry).matches()
        } else true
    }

    override suspend fun validate(value: String): StepValidationResult {
        return when {

            // Hidden steps always pass, before any emptiness or format check.
            step.isHidden -> StepValidationResult.Valid

            // Empty input skips all format checks and falls through to the optional test below.
            value.isNotEmpty() -> when (step.accountMapping) {

                "mobile" -> when (axonUtils.validateMobile(value)) {
                    true -> StepValidationResult.Valid
                    false -> StepValidationResult.Invalid(
                        step.id.stringRepresentation(),
                        context.getString(R.string.md_text_step_invalid_mobile)
                    )
                }

                else -> when {

                    (step.isSecure && step.accountMapping == "password") -> validateEnteredPassword(
                        value
                    )

                    // The regex must match the whole text, not just a substring.
                    step.validationRegex != null && !isTextValid(value) -> StepValidationResult.Invalid(
                        step.id.stringRepresentation(),
                        step.invalidMessage!!
                    )

                    else -> StepValidationResult.Valid
                }
            }

            // An empty answer is accepted only when the step is optional.
            step.isOptional -> StepValidationResult.Valid

            else -> StepValidationResult.Invalid(
                step.id.stringRepresentation(),
                context.getString(R.string.md_hint_step_body_text_empty_field)
            )

        }
    }
}
