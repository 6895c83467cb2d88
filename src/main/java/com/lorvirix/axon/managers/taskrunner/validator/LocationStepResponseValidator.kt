/*
 * Validates a location answer stored as a latitude and longitude string separated by a colon. It
 * returns Valid when the string parses or the step is optional. Otherwise it builds an Invalid
 * result whose message depends on whether the step sits in a form.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * [StepResponseValidator] implementation for location steps
 */
internal class LocationStepResponseValidator(
    val context: Context,
    val stepResponse: StringStepResponse,
    val isInForm: Boolean,
    val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    override fun validate(): StepValidationResult {
        // Optional steps pass even when the location is malformed or missing.
        return when (isResponseValid(stepResponse.response) || stepResponse.step.isOptional) {
            true -> StepValidationResult.Valid
            false -> getStepValidationInvalidResult()
        }
    }

    private fun isResponseValid(location: String?): Boolean {
        // The colon check runs first, so whenever hasValidCoordinates is reached its split yields
        // at least two parts.
        return !location.isNullOrBlank() && containsColon(location) && hasValidCoordinates(location)
    }

    private fun containsColon(latLng: String?): Boolean {
        return latLng?.contains(":") ?: false
    }

    private fun hasValidCoordinates(latLng: String?): Boolean {
        val latLngArray = latLng?.split(":")
        if (latLngArray.isNullOrEmpty()) return false
        return try {
            val latitude = latLngArray[0].toDouble()
            val longitude = latLngArray[1].toDouble()
            true
        } catch (nfe: NumberFormatException) {
            false
        }
    }

    private fun getStepValidationInvalidResult(): StepValidationResult {
        val errorMessage = when (isInForm) {
            true -> localizationUtils.getLocalizedString(
                context,
                R.string.md_location_step_empty
            )
            false -> localizationUtils.getLocalizedString(
                context,
                R.string.md_invalid_answer_default
            )
        }
        return StepValidationResult.Invalid(stepResponse.step.id.stringRepresentation(), errorMessage)
    }
}
