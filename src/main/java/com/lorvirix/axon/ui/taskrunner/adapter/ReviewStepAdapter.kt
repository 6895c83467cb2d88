/*
 * Shows a list of step responses as review rows in a RecyclerView, picking a layout and view
 * holder from each step's type. getItemViewType turns a response into a view type,
 * onCreateViewHolder turns that view type back into an inflated layout and holder, and
 * onBindViewHolder hands the response at the position to that holder. Outside a form, holders
 * receive one shared internal click delegate that forwards row taps and full-screen image taps to
 * the public clickHandler. Inside a form the delegate is null. clickHandler is read at the moment
 * of each tap, so it can be set or replaced after holders already exist.
 */
package com.lorvirix.axon.ui.taskrunner.adapter

import android.os.SystemClock
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.ui.taskrunner.ReviewStepRowClickHandler
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.AutoCompleteStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.BarCodeScannerStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.BaseReviewStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.BooleanStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.ContinuousScaleStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.DateTimeStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.EmailStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.FormSectionStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.FormStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.ImageCaptureStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.ImageChoiceStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.InstructionStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.IntegerScaleStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.LocationStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.NumericStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.ReviewStepHeaderViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.TextChoiceStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.TextScaleStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.TextStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.TimeIntervalsStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.TimeOfDayStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.ValuePickerStepViewHolder
import com.lorvirix.axon.ui.taskrunner.adapter.viewholder.WebViewStepViewHolder

/**
 * isInForm is fixed at construction: it decides whether a click delegate exists and is passed to
 * most holders. List changes are diffed through StepResponseDiffUtil before rows update.
 */
class ReviewStepAdapter(val isInForm: Boolean = false) : ListAdapter<StepResponse<*>, RecyclerView.ViewHolder>(StepResponseDiffUtil()) {
    /**
     * Looked up on every tap. While it is null, both delegate methods do nothing, so taps are
     * dropped rather than queued.
     */
    var clickHandler: ReviewStepRowClickHandler? = null
    /**
     * Built only when isInForm is false. Form rows therefore get a null delegate. One instance
     * serves every row, so its throttle state is shared across the whole list.
     */
    private val internalClickHandler: InternalClickDelegate? =
        if (!isInForm) object : InternalClickDelegate {
        // Starts at 0 and is compared with elapsedRealtime, which counts from boot. The first tap
        // therefore passes unless uptime is under 250 ms.
        private var lastClickAt: Long = 0
        // Measured in milliseconds, the unit of SystemClock.elapsedRealtime.
        private val MIN_TIME_BETWEEN_CLICKS = 250

        // The position is resolved to a response only when the tap happens. It must be valid in
        // the current list, because getItem indexes into that list. Row taps are not throttled.
        override fun onItemTappedAt(position: Int) {
            clickHandler?.let {
                val stepToDisplay = getItem(position)
                it.onStepTappedForEdition(stepToDisplay)
            }
        }

        // Throttles only full-screen image requests. For example, an accepted tap at 1000 ms sets
        // lastClickAt to 1000. A tap at 1200 gives 200, which is under 250, so it is ignored. A
        // tap at 1300 gives 300 and goes through.
        override fun onFullScreenImageClick(step: Step, imageUrl: String) {
            clickHandler?.let {
                // Ignore taps that follow the previous one too quickly
                if (SystemClock.elapsedRealtime() - lastClickAt < MIN_TIME_BETWEEN_CLICKS) {
                    return
                }

                // Updated only for accepted taps, so ignored taps do not extend the window. It is
                // set before forwarding, so a tap that arrives during the handler's work is
                // measured from this one.
                lastClickAt = SystemClock.elapsedRealtime()
                it.onImageCaptureStepTappedForFullScreen(step, imageUrl)
            }
        }
    } else null

    /**
     * View types are StepType ordinals. Reordering the enum changes the numbers, but
     * getItemViewType and onCreateViewHolder both derive them the same way, so they stay in step.
     */
    override fun getItemViewType(position: Int): Int {
        val response = getItem(position)
        return when {
            // Web view steps that capture images are shown as image capture rows
            response.step.type == StepType.WebView && response.step.responseType == "c_image_capture" -> {
                StepType.ImageCapture.ordinal
            }
            else -> {
                // Every other step uses its own type's ordinal. A type with no branch in
                // onCreateViewHolder makes that method throw.
                response.step.type.ordinal
            }
        }

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast throws ClassCastException if the holder created for this view type is not a
        // BaseReviewStepViewHolder.
        val reviewStepViewHolder = holder as BaseReviewStepViewHolder
        val reviewStepModel = getItem(position)
        reviewStepViewHolder.bind(reviewStepModel)
    }

    /**
     * Each view type maps to one layout and holder class. Header, instruction and form section
     * rows get no click delegate, so nothing in this adapter forwards their taps.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            StepType.ReviewStep.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_review_step_header, parent, false)
                ReviewStepHeaderViewHolder(view)
            }
            StepType.Boolean.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_boolean, parent, false)
                BooleanStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.ContinuousScale.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_continuous_scale, parent, false)
                ContinuousScaleStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.Instruction.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_instruction, parent, false)
                InstructionStepViewHolder(view)
            }
            StepType.Date.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_date_time, parent, false)
                DateTimeStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.BarcodeScanner.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_barcode_scanner, parent, false)
                BarCodeScannerStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.Email.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_email, parent, false)
                EmailStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.TimeOfDay.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_time_of_day, parent, false)
                TimeOfDayStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.TimeInterval.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_time_intervals, parent, false)
                TimeIntervalsStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.Location.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_location, parent, false)
                LocationStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            // Reached by real ImageCapture steps and by the WebView image-capture steps remapped
            // in getItemViewType.
            StepType.ImageCapture.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_image_capture, parent, false)
                // Image capture, web view and form holders take the delegate but no isInForm flag.
                // Only the delegate being null tells them they are inside a form.
                ImageCaptureStepViewHolder(view, clickHandler = internalClickHandler)
            }
            StepType.ImageChoice.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_image_choice, parent, false)
                ImageChoiceStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.ValuePicker.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_value_picker, parent, false)
                ValuePickerStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.TextScale.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_text_scale, parent, false)
                TextScaleStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.Autocomplete.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_autocomplete, parent, false)
                AutoCompleteStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.Text.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_text, parent, false)
                TextStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.WebView.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_web_view, parent, false)
                WebViewStepViewHolder(view, clickHandler = internalClickHandler)
            }
            // WebViewForm and Form share the form layout and FormStepViewHolder, so both are shown
            // the same way.
            StepType.WebViewForm.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_form, parent, false)
                FormStepViewHolder(view, clickHandler = internalClickHandler)
            }
            StepType.Numeric.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_numeric, parent, false)
                NumericStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.IntegerScale.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_integer_scale, parent, false)
                IntegerScaleStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.TextChoice.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_text_choice, parent, false)
                TextChoiceStepViewHolder(view, clickHandler = internalClickHandler, isInForm = isInForm)
            }
            StepType.Form.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_form, parent, false)
                FormStepViewHolder(view, clickHandler = internalClickHandler)
            }
            StepType.FormSection.ordinal -> {
                val view = layoutInflater.inflate(R.layout.md_view_holder_form_section, parent, false)
                FormSectionStepViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unrecognized Step Type in ReviewStep Adapter, cannot inflate ViewType: $viewType")
        }
    }

    /**
     * Implemented only by the anonymous object in internalClickHandler. Holders call it with their
     * adapter position or with the step and image URL.
     */
    interface InternalClickDelegate {
        fun onItemTappedAt(position: Int)
        fun onFullScreenImageClick(step: Step, imageUrl: String)
    }
}
