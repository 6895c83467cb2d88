/*
 * Lists the kinds of step and maps the type strings stored on step data to them. Several strings
 * share one kind, e.g. "medication_diary_recent_treatment" and "study_journey_instruction" both
 * give Instruction, and null or any unlisted string gives Unknown.
 */
package com.lorvirix.axon.model.step

enum class StepType {
    Unknown,
    Boolean,
    Completion,
    ContinuousScale,
    Date,
    Email,
    Form,
    FormSection,
    ImageChoice,
    IntegerScale,
    Instruction,
    Location,
    Numeric,
    Text,
    TextChoice,
    TextScale,
    TimeInterval,
    TimeOfDay,
    ValuePicker,
    DocumentSection,
    ConsentReview,
    ImageCapture,
    Autocomplete,
    GoogleFitPermissions,
    BarcodeScanner,
    WebView,
    WebViewForm,
    ReviewStep,
    /**
     * No input string maps to ReviewStepHeader, so getStepTypeFromString never yields it.
     */
    ReviewStepHeader;

    companion object {

        /**
         * Matching is exact and case-sensitive: "Form" gives Unknown and only "form" gives Form,
         * while "SCI_Score" gives ImageChoice. JvmStatic lets Java callers call it on StepType
         * directly instead of through Companion.
         */
        @JvmStatic fun getStepTypeFromString(stepString: String?): StepType {
            return when (stepString) {
                "form" -> Form
                "section" -> FormSection
                "value_picker" -> ValuePicker
                "instruction" -> Instruction
                "medication_diary_recent_treatment" -> Instruction
                "numeric" -> Numeric
                "text" -> Text
                "datetime" -> Date
                "location" -> Location
                "integer_scale" -> IntegerScale
                "continuous_scale" -> ContinuousScale
                "boolean" -> Boolean
                "image_choice" -> ImageChoice
                "text_choice" -> TextChoice
                "text_scale" -> TextScale
                "time_interval" -> TimeInterval
                "time_of_day" -> TimeOfDay
                "document_section" -> DocumentSection
                "completion" -> Completion
                "consent_review" -> ConsentReview
                "email" -> Email
                "image_capture" -> ImageCapture
                "autocomplete_text" -> Autocomplete
                "health_kit_permissions" -> GoogleFitPermissions
                "barcode_scanner" -> BarcodeScanner
                "web_view" -> WebView
                "webview_form" -> WebViewForm
                "review" -> ReviewStep
                "SCI_Question" -> IntegerScale
                "SCI_Score" -> ImageChoice
                "study_journey_instruction" -> Instruction
                "study_journey_visit" -> TextChoice
                "study_journey_webview" -> WebView
                else -> Unknown
            }
        }
    }
}
