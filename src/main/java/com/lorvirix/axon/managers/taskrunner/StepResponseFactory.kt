/*
 * Makes the starting response object for a step based on its StepType. Hidden Boolean, Date,
 * Numeric and Text steps start from their default value, and visible ones start with no answer.
 * Form steps get a response holding child responses for their items, built recursively.
 */
package com.lorvirix.axon.managers.taskrunner

import com.lorvirix.axon.model.step.BooleanStep
import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.TextStep

class StepResponseFactory {
    /**
     * The default is used only when the step is hidden; any other step type gives null.
     */
    private fun getStepDefaultValue(step: Step): String? {
        return when (step) {
            is BooleanStep -> if (step.isHidden) step.defaultValue else null
            is DateStep -> if (step.isHidden) step.defaultValue else null
            is NumericStep -> if (step.isHidden) step.defaultValue else null
            is TextStep -> if (step.isHidden) step.defaultValue else null
            else -> null
        }
    }

    fun createStepResponse(step: Step): StepResponse<*>? {
        var stepResponse: StepResponse<*>? = null

        when (step.type) {
            StepType.ContinuousScale -> stepResponse = FloatStepResponse(step = step)
            StepType.ImageCapture,
            StepType.ImageChoice,
            StepType.Autocomplete,
            StepType.Email,
            StepType.Location,
            StepType.TextScale,
            StepType.TextChoice,
            StepType.ValuePicker,
            StepType.TimeOfDay,
            StepType.WebView,
            StepType.BarcodeScanner -> stepResponse = StringStepResponse(step = step)
            StepType.Date -> stepResponse = StringStepResponse(step = step, response = getStepDefaultValue(step))
            StepType.TimeInterval,
            StepType.IntegerScale -> stepResponse = IntStepResponse(step = step)
            // The default string is parsed as a double, so "3.5" gives 3.5, while text that isn't
            // a number gives null.
            StepType.Numeric -> stepResponse = NumberStepResponse(step = step, response = getStepDefaultValue(step)?.toDoubleOrNull())
            // Instruction steps start with a true response.
            StepType.Instruction -> stepResponse = BooleanStepResponse(step = step, response = true)
            StepType.Text -> stepResponse = TextStepResponse(step = step, response = getStepDefaultValue(step))
            // String.toBoolean is true only for "true" in any case, so any other default gives
            // false; a null default stays null.
            StepType.Boolean -> stepResponse = BooleanStepResponse(step = step, response = getStepDefaultValue(step)?.toBoolean())
            StepType.ConsentReview -> stepResponse = ConsentReviewStepResponse(step = step)
            StepType.FormSection,
            StepType.GoogleFitPermissions -> stepResponse = BooleanStepResponse(step = step)
            StepType.Completion -> stepResponse = BooleanStepResponse(step = step, response = (step as CompletionStep).success)
            StepType.WebViewForm,
            StepType.Form -> {
                // Children that get no response, such as review or unknown types, are left out by
                // mapNotNull.
                val formFieldStepResponses = (step as FormStep).formItems.mapNotNull { createStepResponse(it) }
                stepResponse = FormStepResponse(step = step, response = formFieldStepResponses)
            }
            // These types get no response, so the method returns null for them.
            StepType.DocumentSection,
            StepType.ReviewStepHeader,
            StepType.ReviewStep,
            StepType.Unknown -> {

            }
        }

        return stepResponse
    }
}
