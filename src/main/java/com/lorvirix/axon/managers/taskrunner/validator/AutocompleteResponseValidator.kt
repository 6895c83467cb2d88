package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.model.step.AutocompleteStep
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * The class validates if [autocompleteStep] has a response.
 * */
class AutocompleteResponseValidator(
    private val context: Context,
    private val stepResponse: StepResponse<*>,
    private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    /**
     * Check if at least one entry of the [autocompleteStep] completion text list contain the response
     * */
    @VisibleForTesting
    fun isResponseInCompletionTextList(autocompleteStep: AutocompleteStep): Boolean {
        // Matching is a case-insensitive substring test, so "app" matches an entry "Apple".
        val response = stepResponse.response as String? ?: return false
        val listOfValuesThatContainResponse = autocompleteStep.completionTextList?.filter {
            it.contains(response, true)
        }
        // A null completion list counts the same as no matching entry.
        return !(listOfValuesThatContainResponse == null || listOfValuesThatContainResponse.isEmpty())
    }

    override fun validate(): StepValidationResult {
        val autocompleteStep = stepResponse.step as AutocompleteStep
        val response = stepResponse.response as String?
        val responseIsEmpty = response.isNullOrBlank()
        // Branch order matters: an unrestricted non-blank answer passes before the completion list
        // is consulted.
        return when {
            // if is not a response empty state and is not restricted
            !responseIsEmpty && !autocompleteStep.restrictValue -> {
                StepValidationResult.Valid
            }

            // if the value is restricted, the response must match an entry of the completion list
            autocompleteStep.restrictValue && !responseIsEmpty && isResponseInCompletionTextList(autocompleteStep) -> {
                StepValidationResult.Valid
            }

            else -> {
                // Reached when an unrestricted answer is blank, or a restricted answer matches no
                // entry.
                val errorMessage: String
                // if is restricted we shown a not match text
                if (autocompleteStep.restrictValue && !isResponseInCompletionTextList(autocompleteStep)) {
                    errorMessage = localizationUtils.getLocalizedString(
                        context,
                        R.string.md_autocomplete_step_restricted
                    )
                    // if the response is empty
                } else {
                    errorMessage = localizationUtils.getLocalizedString(
                        context,
                        R.string.md_autocomplete_step_empty
                    )
                }
                StepValidationResult.Invalid(autocompleteStep.id.stringRepresentation(), errorMessage)
            }
        }
    }
}
