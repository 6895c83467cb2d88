/*
 * Android view for an image capture step. It shows the step's text, a camera area, an error and
 * permission panel, the captured image and an optional reference overlay. It is inflated in init,
 * and initialize must run before any other method, because that is where the step, the response
 * and every child view are bound. An outside controller then moves it between states: permission
 * and camera setup, then capture through changeViewToTakePicture, loadImageIntoView and
 * updateCaptureButton, then retake through changeViewToRetakePicture. The capture button's tag
 * holds the current "take" or "retake" mode, and overlayLoadingCallback keeps the pending overlay
 * load reachable.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.ColorInt
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.google.android.material.button.MaterialButton
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.LocalizationUtils
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import org.koin.core.KoinComponent
import org.koin.core.inject

import java.io.File

class ImageCaptureStepLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), KoinComponent, StepLayout {

    private lateinit var step: ImageCaptureStep
    private lateinit var stepResponse: StringStepResponse
    private lateinit var stepCallback: StepCallback
    private lateinit var taskTheme: TaskTheme
    private val localizationUtils: LocalizationUtils by inject()

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var overlayImage: ImageView
    private lateinit var completedImage: ImageView
    private lateinit var cameraContainer: ConstraintLayout
    private lateinit var cameraErrorContainer: ConstraintLayout
    private lateinit var cameraErrorText: TextView
    private lateinit var cameraProgress: ProgressBar
    private lateinit var takePicture: ImageView
    private lateinit var requestCameraPermissionButton: MaterialButton
    private lateinit var imageCaptureStepContainer: ConstraintLayout
    /**
     * Holds a strong reference to the Picasso Target, because Picasso keeps only a weak reference
     * to targets and an unreferenced one could be collected before the overlay arrives.
     */
    private var overlayLoadingCallback: Target? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_image_capture, this, true)
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        // The cast throws ClassCastException if the step is not an ImageCaptureStep.
        this.step = step as ImageCaptureStep
        stepResponse?.run {
            // Runs only for a non-null response, so stepResponse can stay uninitialized;
            // fillViewsWithExistingData checks for that case.
            this@ImageCaptureStepLayout.stepResponse = stepResponse as StringStepResponse
        }
        this.taskTheme = taskTheme
        // Views are bound here rather than in init, so calling any public method before initialize
        // throws UninitializedPropertyAccessException.
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        takePicture = findViewById(R.id.button_capture)
        completedImage = findViewById(R.id.completed_image)
        overlayImage = findViewById(R.id.overlay_image)
        cameraContainer = findViewById(R.id.camera_container)
        cameraErrorContainer = findViewById(R.id.camera_error_container)
        cameraProgress = findViewById(R.id.camera_progress)
        requestCameraPermissionButton = findViewById(R.id.camera_error_permission_button)
        cameraErrorText = findViewById(R.id.camera_error_text)
        imageCaptureStepContainer = findViewById(R.id.image_capture_step_container)
        initViews()
    }

    private fun initViews() {
        step.text?.let {
            // Blank or null text leaves the title at the layout's own visibility; any other text
            // is rendered as compact HTML.
            if (!it.isBlank()) {
                stepTitle.visibility = View.VISIBLE
                stepTitle.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }

        step.description?.let {
            if (!it.isBlank()) {
                stepDescription.visibility = View.VISIBLE
                stepDescription.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }

        requestCameraPermissionButton.text = localizationUtils.getLocalizedString(context, R.string.md_app_permissions_button_text)

        // Accessibility text is set only when the step supplies it, so the layout's defaults stay
        // otherwise.
        step.accessibilityInstructions?.let { imageCaptureStepContainer.contentDescription = it }
        step.accessibilityHint?.let { takePicture.contentDescription = it }
    }

    /**
     * With camera hardware ready, it hides the error panel and restores an earlier capture or the
     * overlay. Otherwise it shows the error panel, toasts and closes the screen, so the view's
     * context must be the Activity itself.
     */
    fun showPermissionGrantedUi(isCameraHardwareReady: Boolean) {
        if (isCameraHardwareReady) {
            cameraErrorContainer.visibility = View.GONE
            fillViewsWithExistingData()
        } else {
            cameraContainer.visibility = View.GONE
            cameraErrorContainer.visibility = View.VISIBLE
            requestCameraPermissionButton.visibility = View.VISIBLE

            Toast.makeText(context, localizationUtils.getLocalizedString(context, R.string.md_image_capture_step_no_camera_error), Toast.LENGTH_SHORT).show()
            (context as Activity).finish() // No camera, no point in hanging around
        }
    }

    /**
     * Any tag other than "retake" gets the plain capture drawable, but the tag is stored exactly
     * as passed.
     */
    fun updateCaptureButton(buttonTag: String) {
        if (RETAKE_BUTTON == buttonTag) {
            takePicture.setBackgroundResource(R.drawable.recapture_selector)
        } else {
            takePicture.setBackgroundResource(R.drawable.capture_selector)
        }
        takePicture.tag = buttonTag
    }

    fun changeViewToTakePicture() {
        // INVISIBLE keeps the button's space in the layout. The spinner stays until
        // loadImageIntoView(bitmap) hides it, and the button returns only through
        // showTakePictureButton.
        takePicture.visibility = View.INVISIBLE
        cameraProgress.visibility = View.VISIBLE

        // briefly flash the camera preview white
        cameraContainer.postDelayed({
            // The white foreground appears about 50 ms after the call and is cleared 100 ms later,
            // so the flash lasts roughly from 50 to 150 ms.
            cameraContainer.foreground = ColorDrawable(Color.WHITE)

            cameraContainer.postDelayed({
                cameraContainer.foreground = null
            }, 100)
        }, 50)
    }

    fun changeViewToRetakePicture() {
        completedImage.visibility = View.GONE
        // Hiding the captured image and showing the overlay again returns the preview to the
        // framing state for a new shot.
        displayOverlay(true)
    }

    fun loadImageIntoView(bitmap: Bitmap) {
        completedImage.setImageBitmap(bitmap)
        completedImage.visibility = View.VISIBLE
        cameraProgress.visibility = View.GONE
        // Both capture and restore end here or in the Uri overload, hiding the overlay so it does
        // not cover the result.
        displayOverlay(false)
    }

    fun changeUiAfterCameraCreated() {
        cameraContainer.visibility = View.VISIBLE
        cameraErrorContainer.visibility = View.GONE
        requestCameraPermissionButton.visibility = View.GONE
    }

    fun changeUiAfterCameraNotCreated() {
        // Unlike the missing permission state, no permission button is offered here, since
        // permission is not the problem.
        cameraContainer.visibility = View.GONE
        cameraErrorContainer.visibility = View.VISIBLE
        requestCameraPermissionButton.visibility = View.GONE
    }

    fun changeViewToMissingCameraPermission() {
        requestCameraPermissionButton.visibility = View.VISIBLE
        cameraContainer.visibility = View.GONE
        cameraErrorContainer.visibility = View.VISIBLE
        cameraErrorText.text = localizationUtils.getLocalizedString(context, R.string.md_camera_permission)
    }

    fun fillViewsWithExistingData() {
        // stepResponse is lateinit and stays unassigned when initialize gets none. A missing, null
        // or empty response means no earlier capture, so the take button and overlay are shown
        // instead.
        if (::stepResponse.isInitialized && !(stepResponse.response as CharSequence?).isNullOrEmpty()) {
            takePicture.tag = RETAKE_BUTTON
            // The tag is set at once, while the image load and the button drawable change run in a
            // later pass of the main thread.
            Handler(Looper.getMainLooper()).post {
                // The stored response is read as a URI string pointing at the earlier capture.
                val uri = Uri.parse(stepResponse.response as String)
                loadImageIntoView(uri)
                updateCaptureButton(RETAKE_BUTTON)
            }
            cameraContainer.visibility = View.VISIBLE
            // These become visible at once, before the posted image load sets the picture.
            completedImage.visibility = View.VISIBLE
        } else {
            takePicture.tag = TAKE_BUTTON
            displayOverlay(true)
        }
    }

    fun showTakePictureButton() {
        takePicture.visibility = View.VISIBLE
    }

    private fun loadImageIntoView(uri: Uri) {
        // setImageURI reads and decodes the image on the calling thread.
        completedImage.setImageURI(uri)
        completedImage.visibility = View.VISIBLE
        displayOverlay(false)
    }

    /**
     * Shows or hides the reference overlay based on the param
     * @param display - true to see the overlay image
     */
    private fun displayOverlay(display: Boolean) {
        // The overlay needs display set, a template file and a filename; if any is missing, it is
        // hidden.
        if (display && step.templateFile != null && step.templateFile?.filename != null) {
            // The template is looked up in the session's general output directory for this step's
            // id.
            val outputDirectory = AxonSessionInfo.getGeneralOutputDirectory(context, step.id.stringRepresentation())
            val overlayImageFile = File(outputDirectory, step.templateFile!!.filename)
            // A missing or unreadable file hides the overlay instead of starting a load.
            if (overlayImageFile.exists() && overlayImageFile.canRead()) {
                overlayLoadingCallback = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        overlayImage.setImageBitmap(bitmap)
                        overlayImage.visibility = View.VISIBLE
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable) {
                        overlayImage.visibility = View.GONE
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}
                }
                // Each call makes a new Target, replacing the field's reference to any earlier
                // one.
                Picasso.with(context).load(overlayImageFile).into(overlayLoadingCallback)
            } else {
                overlayImage.visibility = View.GONE
            }
        } else {
            overlayImage.visibility = View.GONE
        }
    }

    fun releaseImageCallbacks() {
        // Clearing the field drops the strong reference, so a pending overlay load may be
        // collected and never reach the view.
        overlayLoadingCallback?.run {
            overlayLoadingCallback = null
        }
    }

    @ColorInt
    private fun getContrastColor(@ColorInt color: Int): Int {
        // Perceived brightness from the 0.299, 0.587 and 0.114 channel weights. White gives y =
        // 255, 1 − 1 = 0 < 0.5, so it gets black text. Gray 127 gives 1 − 0.498 = 0.502, so it
        // gets white text.
        val y = Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114
        return if ((1 - y / 255) < 0.5) Color.BLACK else Color.WHITE
    }

    companion object {
        /**
         * These tag values are compared as strings in updateCaptureButton and written by
         * fillViewsWithExistingData.
         */
        private const val TAKE_BUTTON = "take"
        private const val RETAKE_BUTTON = "retake"
    }
}
