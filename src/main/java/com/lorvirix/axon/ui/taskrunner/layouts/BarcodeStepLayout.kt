/*
 * Builds a barcode-scanning step screen. The constructor inflates the layout into this view, and
 * initialize must run before any other method, because it casts the step, binds the views through
 * findViews and creates or adopts the response. Callers then switch between the
 * permission-granted, permission-denied and no-camera states with the show methods. Scan outcomes
 * arrive through onNewResult or clearExistingResultAndNotify, and both paths write into the one
 * StringStepResponse and pass it to the registered callback, if there is one.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.google.android.material.button.MaterialButton
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.BarcodeScannerStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.ui.taskrunner.widgets.BarcodeDecoratedView
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

class BarcodeStepLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, KoinComponent {

    private lateinit var stepTitle: TextView
    /**
     * Nullable, so results set before setStepCallback still update stepResponse but notify nobody.
     */
    private var stepCallback: StepCallback? = null
    private lateinit var taskTheme: TaskTheme
    /**
     * Set in initialize; holds the latest scanned text, or null after a clear.
     */
    lateinit var stepResponse: StringStepResponse
        private set
    private lateinit var cameraErrorContainer: ViewGroup
    private lateinit var permissionMissingErrorText: TextView
    lateinit var permissionRequestButton: MaterialButton
        private set
    lateinit var barcodeViewContainer: BarcodeDecoratedView
        private set
    private lateinit var barcodeResultLabel: TextView
    lateinit var barcodeStepRecaptureButton: ImageView
        private set

    private lateinit var step : BarcodeScannerStep
    private lateinit var taskTitleView: TextView
    private val localizationUtils : LocalizationUtils by inject()

    init {
        // With attachToRoot true the inflated children become direct children of this layout,
        // which is what lets findViews locate them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_barcode, this, true)
    }

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        // Throws ClassCastException for any step type other than BarcodeScannerStep; the same
        // holds below for a non-null response that is not a StringStepResponse.
        this.step = step as BarcodeScannerStep
        this.taskTheme = taskTheme
        // An existing response is reused as is; otherwise a new one starts with a null value.
        this.stepResponse = if (stepResponse != null) stepResponse as StringStepResponse else StringStepResponse(step, null)
        findViews()
        initStepHeader()
        // statusView is nullable, so the ?. call skips the clear when it is absent.
        barcodeViewContainer.statusView?.text = ""
        permissionRequestButton.text = localizationUtils.getLocalizedString(context, R.string.md_app_permissions_button_text)
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }

    private fun findViews() {
        // The description is hidden for every barcode step, whatever the step holds.
        findViewById<View>(R.id.stepDescription).visibility = View.GONE
        taskTitleView = findViewById(R.id.taskTitle)
        stepTitle = findViewById(R.id.stepTitle)
        cameraErrorContainer = findViewById(R.id.barcodeStepCameraErrorContainer)
        permissionMissingErrorText = findViewById(R.id.barcodeStepRequestPermissionLabel)
        permissionRequestButton = findViewById(R.id.barcodeStepRequestPermissionButton)
        barcodeViewContainer = findViewById(R.id.barcodeStepBarcodeView)
        barcodeResultLabel = findViewById(R.id.barcodeStepResultLabel)
        barcodeStepRecaptureButton = findViewById(R.id.barcodeStepRecaptureButton)
    }

    private fun initStepHeader() {
        // The title is set only for non-null, non-blank text; the show methods below make
        // stepTitle visible regardless.
        step.text?.takeIf { it.isNotBlank() }?.run {
            stepTitle.run {
                visibility = View.VISIBLE
                text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
    }

    /**
     * barcodeResultLabel is left untouched here, so a result already shown stays visible.
     */
    fun showPermissionGrantedUi() {
        cameraErrorContainer.visibility = View.GONE
        barcodeStepRecaptureButton.visibility = View.GONE
        permissionMissingErrorText.visibility = View.GONE
        permissionRequestButton.visibility = View.GONE
        barcodeViewContainer.visibility = View.VISIBLE
        stepTitle.visibility = View.VISIBLE
    }

    /**
     * Differs from showNoCameraErrorUi only in showing the permission request button.
     */
    fun showPermissionDeniedUi(errorMessage: String) {
        cameraErrorContainer.visibility = View.VISIBLE
        permissionMissingErrorText.visibility = View.VISIBLE
        permissionRequestButton.visibility = View.VISIBLE
        stepTitle.visibility = View.VISIBLE
        barcodeResultLabel.visibility = View.GONE
        barcodeViewContainer.visibility = View.GONE
        permissionMissingErrorText.text = errorMessage
    }

    fun showNoCameraErrorUi(errorMessage: String) {
        cameraErrorContainer.visibility = View.VISIBLE
        permissionMissingErrorText.visibility = View.VISIBLE
        stepTitle.visibility = View.VISIBLE
        permissionRequestButton.visibility = View.GONE
        barcodeResultLabel.visibility = View.GONE
        barcodeViewContainer.visibility = View.GONE
        permissionMissingErrorText.text = errorMessage
    }

    /**
     * Swaps the live scanner for the result label and recapture button, then stores and reports
     * the text.
     */
    fun onNewResult(result: String) {
        barcodeResultLabel.text = result
        barcodeResultLabel.visibility = View.VISIBLE
        barcodeStepRecaptureButton.visibility = View.VISIBLE
        barcodeViewContainer.visibility = View.GONE
        notifyResultChangedTo(result)
    }

    /**
     * Neither restores barcodeViewContainer nor hides the recapture button; those views keep their
     * current state.
     */
    fun clearExistingResultAndNotify() {
        barcodeResultLabel.text = null
        barcodeResultLabel.visibility = View.GONE
        notifyResultChangedTo(null)
    }

    private fun notifyResultChangedTo(result: String?) {
        // The same response object is mutated and re-sent on each change, so the callback sees its
        // latest value.
        stepResponse.response = result
        stepCallback?.notifyResponseChange(stepResponse)
    }
}
