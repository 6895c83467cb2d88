package com.lorvirix.axon.managers.taskrunner

import android.content.Context

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.validator.AlwaysValidResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.AutocompleteResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.BooleanResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.ContinuousScaleResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.DateTimeResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.EmailResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.FormResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.ImageCaptureResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.ImageChoiceResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.IntegerScaleResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.LocationStepResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.NonBlankStringResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.NumericResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.StepResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.TextChoiceResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.TextResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.TimeOfDayResponseValidator
import com.lorvirix.axon.managers.taskrunner.validator.ValuePickerResponseValidator
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * Executor Class to validate a [StepResponse]
 *
 * @property localizationUtils utils to get localized messages
 * @property axonUtils: utils used by the email and text validators
 */
class StepResponseValidationExecutor(private val localizationUtils: LocalizationUtils, private val axonUtils: AxonUtils2) {

    /**
     * Validate a [StepResponse].
     *
     * @param context: context to resolve string resources
     * @param stepResponse: the [StepResponse] to validate
     * @param isInForm: whether this step is part of a form
     * @return the validation result
     */
    fun validateStepResponse(context: Context, stepResponse: StepResponse<*>, isInForm: Boolean = false): StepValidationResult {
        //hidden steps and skipped optional steps are always valid
        return if (stepResponse.step.isHidden || (stepResponse.step.isOptional && stepResponse.isSkipped)) {
            // Checked before any validator is built, so hidden or skipped optional steps never
            // reach the casts in getResponseValidator.
            StepValidationResult.Valid
        } else {
            // A null validator, meaning a step type with no branch below, also counts as valid, so
            // a new StepType is never rejected until it gets a branch.
            getResponseValidator(context, stepResponse, isInForm)?.validate() ?: StepValidationResult.Valid
        }
    }


    /**
     * Returns the [StepResponseValidator] subclass based on [stepResponse].
     *
     * @param context: context to resolve string resources
     * @param stepResponse: the [StepResponse] to validate
     * @param isInForm: whether this step is part of a form
     * @return the instance of [StepResponseValidator] or null if there isn't a validation
     */
    @VisibleForTesting
    internal fun getResponseValidator(context: Context, stepResponse: StepResponse<*>, isInForm: Boolean = false): StepResponseValidator? {
        // Each branch casts the response to the subclass its step type requires; a mismatched pair
        // throws ClassCastException instead of falling through to null.
        return when (stepResponse.step.type) {
            StepType.Boolean -> BooleanResponseValidator(context, stepResponse as BooleanStepResponse, isInForm, localizationUtils)
            // These types hold no participant answer to check, so they always pass.
            StepType.ReviewStepHeader,
            StepType.GoogleFitPermissions,
            StepType.TimeInterval,
            StepType.WebView,
            StepType.ReviewStep,
            StepType.Completion,
            StepType.ConsentReview,
            StepType.FormSection,
            StepType.Instruction -> AlwaysValidResponseValidator()
            // Date is the only branch that also casts the step itself, so a Date step must be a
            // DateStep.
            StepType.Date -> DateTimeResponseValidator(
                context,
                stepResponse.step as DateStep,
                stepResponse as StringStepResponse,
                isInForm,
                localizationUtils
            )
            StepType.Email -> EmailResponseValidator(context, stepResponse as StringStepResponse, localizationUtils, axonUtils)
            // Passes this executor so the form validator works with the same step type mapping; it
            // takes no isInForm flag. A web view form's answers are a form response too.
            StepType.Form, StepType.WebViewForm -> FormResponseValidator(context, stepResponse as FormStepResponse, this)
            StepType.Numeric -> NumericResponseValidator(context, stepResponse as NumberStepResponse, localizationUtils)
            StepType.Text -> TextResponseValidator(context, stepResponse as TextStepResponse, isInForm, localizationUtils, axonUtils)
            // TextChoice and TextScale share one validator and both expect a String response.
            StepType.TextChoice, StepType.TextScale -> TextChoiceResponseValidator(context, stepResponse as StringStepResponse, localizationUtils)
            StepType.TimeOfDay -> TimeOfDayResponseValidator(context, stepResponse as StringStepResponse, isInForm, localizationUtils)
            StepType.ValuePicker -> ValuePickerResponseValidator(context, stepResponse as StringStepResponse, isInForm, localizationUtils)
            StepType.ImageCapture -> ImageCaptureResponseValidator(context, stepResponse as StringStepResponse, localizationUtils)
            StepType.ImageChoice -> ImageChoiceResponseValidator(context, stepResponse as StringStepResponse, localizationUtils)
            StepType.Autocomplete -> AutocompleteResponseValidator(context, stepResponse as StringStepResponse, localizationUtils)
            // The generic non-blank check is reused with a barcode-specific message; here isInForm
            // comes after localizationUtils.
            StepType.BarcodeScanner -> NonBlankStringResponseValidator(
                context,
                stepResponse as StringStepResponse,
                localizationUtils,
                isInForm,
                R.string.md_barcode_scanner_step_empty
            )
            // Unlike the String-based scales, the continuous scale expects a FloatStepResponse.
            StepType.ContinuousScale -> ContinuousScaleResponseValidator(context, stepResponse as FloatStepResponse, isInForm, localizationUtils)
            // The integer scale expects an IntStepResponse, not a String response.
            StepType.IntegerScale -> IntegerScaleResponseValidator(context, stepResponse as IntStepResponse, isInForm, localizationUtils)
            StepType.Location -> LocationStepResponseValidator(context, stepResponse as StringStepResponse, isInForm, localizationUtils)
            else -> null
        }

    }
}
