/*
 * Translates a step's type into the Android resource id of the fragment that shows it, with one
 * fixed entry per type. The class holds no state, so every instance gives the same id for the same
 * type.
 */
package com.lorvirix.axon.ui.taskrunner

import com.lorvirix.axon.R
import com.lorvirix.axon.model.step.StepType

class StepFragmentIdFactory {
    fun getStepFragmentId(stepType: StepType): Int {
        // The `when` has no else branch, so it must cover every StepType; adding a type breaks
        // compilation until it is mapped here.
        return when (stepType) {
            StepType.Boolean -> R.id.md_boolean_step_fragment
            StepType.Completion -> R.id.md_completion_step_fragment
            StepType.ConsentReview -> R.id.md_consent_review_step_fragment
            StepType.Email -> R.id.md_email_step_fragment
            StepType.Form -> R.id.md_form_step_fragment
            StepType.ImageChoice -> R.id.md_image_choice_step_fragment
            StepType.ContinuousScale -> R.id.md_continuous_scale_step_fragment
            StepType.IntegerScale -> R.id.md_integer_scale_step_fragment
            StepType.ImageCapture -> R.id.md_image_capture_step_fragment
            StepType.Instruction -> R.id.md_instruction_step_fragment
            StepType.Location -> R.id.md_location_step_fragment
            StepType.Numeric -> R.id.md_numeric_step_fragment
            StepType.Text -> R.id.md_text_step_fragment
            StepType.TextChoice -> R.id.md_text_choice_step_fragment
            StepType.TextScale -> R.id.md_text_scale_step_fragment
            StepType.TimeOfDay -> R.id.md_time_of_day_step_fragment
            StepType.Date -> R.id.md_date_time_step_fragment
            StepType.TimeInterval -> R.id.md_time_interval_step_fragment
            StepType.ValuePicker -> R.id.md_value_picker_step_fragment
            StepType.Autocomplete -> R.id.md_autocomplete_fragment
            StepType.GoogleFitPermissions -> R.id.md_google_fit_permission_step_fragment
            StepType.BarcodeScanner -> R.id.md_barcode_scanner_step_fragment
            // Both web view types share one fragment.
            StepType.WebView, StepType.WebViewForm -> R.id.md_web_view_step_fragment
            StepType.ReviewStep -> R.id.md_review_step_fragment
            // Android never assigns 0 as a resource id, so 0 marks these types as having no
            // fragment of their own.
            StepType.ReviewStepHeader, StepType.Unknown, StepType.FormSection -> 0
            StepType.DocumentSection -> R.id.md_document_section_step_fragment
        }
    }
}
