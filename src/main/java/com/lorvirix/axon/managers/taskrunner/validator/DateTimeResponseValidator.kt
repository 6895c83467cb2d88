/*
 * Validates an answer to a DateStep by handing the range checks to a DateDelegateImpl built once
 * in init from the step's limits, default date, date-only flag and the response. An optional step
 * with no response passes. Otherwise the date must lie in range and, unless the step is date only,
 * the date-time must too.
 */
package com.lorvirix.axon.managers.taskrunner.validator

import android.content.Context
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.managers.taskrunner.delegate.DateDelegate
import com.lorvirix.axon.managers.taskrunner.delegate.DateDelegateImpl
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * The class validates the DateStep response: an optional step may be left empty, otherwise
 * the date (and the time, unless the step is date only) must lie between the minimum and maximum.
 * */
class DateTimeResponseValidator(
    private val context: Context,
    private val step: DateStep,
    private val stepResponse: StringStepResponse,
    private val isInForm: Boolean,
    private val localizationUtils: LocalizationUtils
) : StepResponseValidator {

    private lateinit var dateDelegate: DateDelegate

    /**
     * Construction fails with NullPointerException when no preferred locale exists, so any
     * validator that is built has its delegate set.
     */
    init {
        val preferredLocale = localizationUtils.getPreferredLocale(context)
        if (preferredLocale == null) {
            throw NullPointerException("No preferred locale found, cannot format dates; bailing out.")
        } else {
            dateDelegate = DateDelegateImpl(
                localizationUtils.getLocaleFromString(preferredLocale),
                isDateOnly = step.isDateOnly,
                stepMin = step.minimumDate,
                stepMax = step.maximumDate,
                stepResult = stepResponse.response,
                defaultDate = step.defaultDate
            )
        }
    }

    /**
     * Forms get the date-time-specific message and standalone steps get the default one.
     */
    private fun getStepValidationInvalidResult(): StepValidationResult.Invalid {
        val invalidAnswerMessage =
            if (isInForm) localizationUtils.getLocalizedString(
                context,
                R.string.md_datetime_step_invalid
            )
            else localizationUtils.getLocalizedString(context, R.string.md_invalid_answer_default)
        return StepValidationResult.Invalid(
            stepResponse.step.id.stringRepresentation(),
            invalidAnswerMessage
        )
    }

    private fun isSelectedDateBetweenMinAndMax(): Boolean =
        dateDelegate.isSelectedDateBetweenMinAndMax()

    private fun isSelectedTimeBetweenMinAndMax(): Boolean =
        dateDelegate.isSelectedDateTimeBetweenMinAndMax()

    override fun validate(): StepValidationResult {

        val hasResponse = stepResponse.response != null
        val dateIsValid: Boolean =
            if (hasResponse) isSelectedDateBetweenMinAndMax() else false
        // Without a response the time check still runs, but its result cannot change the outcome:
        // an empty optional step passes through the first clause below, and an empty required step
        // fails because dateIsValid is false.
        val timeIsValid: Boolean =
            if (hasResponse && step.isDateOnly) true else isSelectedTimeBetweenMinAndMax()

        // && binds tighter than ||, so this reads (empty and optional) or (date in range and time
        // in range).
        return if (stepResponse.response == null && step.isOptional || (dateIsValid && timeIsValid)) {
            StepValidationResult.Valid
        } else {
            getStepValidationInvalidResult()
        }
    }
}
