/*
 * Runs a task step that captures a photo with the android.hardware.Camera API and stores it as a
 * JPEG whose file path becomes the step's string response. onViewCreated wires the buttons and
 * observes the view model's camera permission status. A Granted status, with camera hardware
 * present and no saved response, leads to createCamera, which opens the camera facing the
 * requested way, adds a CameraPreview surface and, after the next layout pass, sizes the preview
 * and viewfinder. The JPEG bytes from the shutter go to a lazily started background HandlerThread
 * that decodes, rotates, displays and writes the image, then returns to the main thread to record
 * the response. The camera and the hash of the fragment that last opened it live in the companion,
 * so all instances share them.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.hardware.Camera
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Toast
import android.widget.Toast.LENGTH_SHORT

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.ui.taskrunner.fragments.permission.PermissionStatus
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ImageCaptureViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.ImageCaptureStepLayout

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.koin.androidx.viewmodel.ext.android.viewModel
import org.koin.core.parameter.parametersOf

class ImageCaptureStepFragment :
    BaseStepFragment(R.layout.md_fragment_image_capture_step) {
    private lateinit var step: ImageCaptureStep
    private lateinit var stepResponse: StringStepResponse
    private lateinit var layout: ImageCaptureStepLayout
    private lateinit var cameraContainer: ConstraintLayout

    /**
     * Set true only once a preview has started in surfaceChanged, or when a capture finishes
     * writing; set false on release and right after takePicture, so a second tap during a capture
     * shows the error toast instead.
     */
    private var safeToTakePicture = false
    /**
     * Created on the first capture by getBackgroundHandler; its looper is quit in onDestroy.
     */
    private var backgroundHandler: Handler? = null
    private var preview: CameraPreview? = null

    /**
     * Degrees passed to setDisplayOrientation, reused by pictureCallback to rotate the captured
     * bitmap the same way.
     */
    private var backFacingCameraOrientation = 0
    private var frontFacingCameraOrientation = 0
    /**
     * Written on the background thread by pictureCallback; captureTimestamp doubles as the image
     * file name.
     */
    private var imageUri: Uri? = null
    private var captureTimestamp: Long? = null

    /**
     * Koin builds the view model with the current step as its parameter, so that value must be an
     * ImageCaptureStep.
     */
    private val imageCaptureViewModel: ImageCaptureViewModel by viewModel { parametersOf(viewModel.currentStep as ImageCaptureStep) }

    companion object {
        /**
         * Shared by every instance; lastCreatedHashCode holds the hashCode of the fragment that
         * last called openCamera, and only that fragment releases the camera.
         */
        private var camera: Camera? = null
        private var lastCreatedHashCode = 0

        /**
         * JPEG compression quality on the 0 to 100 scale used by Bitmap.compress.
         */
        const val JPEG_QUALITY =
            90

        /**
         * Opened when the permission dialog can no longer be shown, so the user can grant the
         * camera from the app's settings page.
         */
        private const val ACTION_APPLICATION_DETAILS_SETTINGS =
            "android.settings.APPLICATION_DETAILS_SETTINGS"
        /**
         * Matched in onRequestPermissionsResult to pick out this fragment's camera request.
         */
        private const val REQUEST_CODE = 11
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        layout = view.findViewById(R.id.stepView)
        step = viewModel.currentStep as ImageCaptureStep
        stepResponse =
            viewModel.currentStepResponse as StringStepResponse
        val errorButton =
            layout.findViewById<View>(R.id.camera_error_permission_button)
                    as Button
        val captureButton =
            layout.findViewById<View>(R.id.button_capture) as ImageView
        cameraContainer =
            layout.findViewById(R.id.camera_container)

        errorButton.setOnClickListener {
            // Permission is already granted, so only the UI is refreshed, using the hardware check
            // to pick which state it shows.
            if (!imageCaptureViewModel.needsToRequestCameraPermission()) {
                layout.showPermissionGrantedUi(imageCaptureViewModel.checkCameraHardware())
            } else if (imageCaptureViewModel.shouldRequestPermission(this)) {
                requestCameraPermission()
            } else {
                // The settings screen is addressed with a "package" scheme URI built from this
                // app's package name.
                val intent = Intent().apply {
                    action = ACTION_APPLICATION_DETAILS_SETTINGS
                    data = Uri.fromParts("package", context?.packageName, null)
                }
                context?.startActivity(intent)
            }
        }

        // The capture button's tag picks the action; any tag other than "take", including null,
        // retakes.
        captureButton.setOnClickListener { view: View ->
            if (view.tag == "take") {
                takePicture()
            } else {
                retakePicture()
            }
        }

        startObservingCameraPermissionStatus()
        fillViewsWithExistingData()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Each requested permission is saved as asked in the default preferences, whatever the
        // result, so a later denial marked "don't ask again" opens the settings.
        if (permissions.isNotEmpty() && grantResults.isNotEmpty() && requestCode == REQUEST_CODE) {
            val prefs =
                PreferenceManager.getDefaultSharedPreferences(context)
            for (permission in permissions) {
                prefs.edit().putBoolean(permission, true).apply()
            }
        }
    }

    /**
     * A saved non-empty response means a picture already exists, so the live preview is hidden and
     * the layout restores the stored image; null or empty does nothing.
     */
    private fun fillViewsWithExistingData() {
        if (!stepResponse.response.isNullOrEmpty()) {
            preview?.visibility = View.GONE
            layout.fillViewsWithExistingData()
        }
    }

    private fun startObservingCameraPermissionStatus() {
        imageCaptureViewModel.cameraPermissionStatus.observe(
            viewLifecycleOwner,
            permissionObserver
        )
    }

    /**
     * A null status is ignored. The camera is opened only when hardware exists and the step has no
     * response yet, so an answered step shows its saved image rather than a live preview.
     */
    private val permissionObserver = Observer<PermissionStatus> { status ->
        status?.let {
            when (it) {
                is PermissionStatus.Granted -> {
                    val hasCameraHardware =
                        imageCaptureViewModel.checkCameraHardware()

                    layout.showPermissionGrantedUi(hasCameraHardware)

                    if (hasCameraHardware && stepResponse.response.isNullOrEmpty()) {
                        createCamera()
                    }
                }
                is PermissionStatus.Denied -> {
                    layout.changeViewToMissingCameraPermission()
                }
            }
        }
    }

    private fun createCamera() {
        // openCamera stores the camera in the shared companion field; null means no camera faced
        // the requested way or opening failed.
        camera = openCamera(step.useFrontFacingCamera())
        if (camera == null) {
            layout.changeUiAfterCameraNotCreated()
            return
        } else {
            preview = CameraPreview(context)
            layout.changeUiAfterCameraCreated()
            val cameraLayout =
                cameraContainer.findViewById<FrameLayout>(R.id.camera)
            // Clearing the frame first keeps only one preview surface in it when the camera is
            // recreated on retake.
            cameraLayout.removeAllViews()
            cameraLayout.addView(preview)

            // Sizing needs the container's measured height, so it waits for the next layout pass;
            // the listener removes itself so it runs once per createCamera.
            cameraContainer.viewTreeObserver.addOnGlobalLayoutListener(object :
                ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    cameraContainer.viewTreeObserver.removeOnGlobalLayoutListener(
                        this
                    )
                    updateCameraParamsAndViewFinderWidth()
                }
            })
        }
    }

    private fun updateCameraParamsAndViewFinderWidth() {
        if (camera != null && preview != null) {
            // A 3:4 portrait viewfinder: a container 1600 pixels high gives a width of 1200.
            val cameraWidth = 3 * cameraContainer.height / 4
            preview?.let {
                it.optimalSize =
                    imageCaptureViewModel.getOptimalPreviewSize(
                        cameraWidth,
                        cameraContainer.height,
                        camera?.parameters?.supportedPreviewSizes
                    )
            }

            val params: Camera.Parameters? = camera?.parameters
            if (params != null) {
                params.setPreviewSize(
                    preview!!.optimalSize!!.width,
                    preview!!.optimalSize!!.height
                )
            }
            // The picture size is replaced by the preview size only when the preview is wider, for
            // example a 1920 wide preview against a 1600 wide picture size.
            if (params != null && params.previewSize.width > params.pictureSize.width) {
                params.setPictureSize(
                    preview!!.optimalSize!!.width,
                    preview!!.optimalSize!!.height
                )
            }
            // The camera can reject parameter values with a RuntimeException; it is logged and the
            // viewfinder width is still applied below.
            try {
                camera?.parameters = params
            } catch (ignore: RuntimeException) {
                ignore.printStackTrace()
            }
            // Narrows the camera frame to the computed width inside the container's existing
            // constraints.
            val constraintSet = ConstraintSet()
            constraintSet.clone(cameraContainer)
            constraintSet.constrainWidth(R.id.camera, cameraWidth)
            constraintSet.applyTo(cameraContainer)
        }
    }

    /**
     * Inner class so its callbacks reach the fragment's camera state; it registers itself on its
     * own holder when built.
     */
    inner class CameraPreview(context: Context?) : SurfaceView(context),
        SurfaceHolder.Callback {
        var optimalSize: Camera.Size? = null

        init {
            holder.addCallback(this)
        }

        override fun surfaceChanged(
            holder: SurfaceHolder,
            format: Int,
            w: Int,
            h: Int
        ) {
            if (holder.surface == null) {
                return
            }
            // The preview must be stopped before parameters change; a failure here is ignored
            // because the preview may not be running.
            try {
                camera?.stopPreview()
            } catch (e: Exception) {
            }
            try {
                val params: Camera.Parameters? = camera?.parameters
                if (params != null) {
                    params.setPreviewSize(optimalSize!!.width, optimalSize!!.height)
                }
                camera?.parameters = params
                camera?.setPreviewDisplay(holder)
                camera?.startPreview()
                // Capture becomes allowed only after startPreview succeeds; an exception anywhere
                // above leaves the flag unchanged.
                safeToTakePicture = true
            } catch (e: Exception) {
            }
        }

        override fun surfaceCreated(holder: SurfaceHolder) {
            if (camera == null) {
                return
            }
            try {
                // The optimal size may still be null when the surface appears before the layout
                // listener has run, so the size is set only when known.
                if (optimalSize != null) {
                    val params: Camera.Parameters? = camera?.parameters
                    if (params != null) {
                        params.setPreviewSize(optimalSize!!.width, optimalSize!!.height)
                    }
                    camera?.parameters = params
                }
                camera?.setPreviewDisplay(holder)
                camera?.startPreview()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Losing the surface releases the camera; releaseCamera then removes this callback.
         */
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            releaseCamera()
        }
    }

    private fun openCamera(useFrontCamera: Boolean): Camera? {
        // Recording this fragment as owner before releasing means releaseCamera frees any camera
        // held in the companion, even one opened by another instance.
        lastCreatedHashCode = hashCode()
        releaseCamera()
        var newCamera: Camera? = null

        val info = Camera.CameraInfo()
        val num = Camera.getNumberOfCameras()
        // The first camera facing the requested way is opened; an exception for one index is
        // logged and the loop goes on to the next.
        for (i in 0 until num) {
            try {
                Camera.getCameraInfo(i, info)
                val rotation = info.orientation
                if (info.facing ==
                    Camera.CameraInfo.CAMERA_FACING_BACK &&
                    !useFrontCamera
                ) {
                    newCamera = Camera.open(i)
                    // Normalises the sensor orientation into 0 to 359; for example 90 stays 90.
                    backFacingCameraOrientation = (0 + rotation + 360) % 360
                    newCamera.setDisplayOrientation(backFacingCameraOrientation)
                    break
                } else if (info.facing ==
                    Camera.CameraInfo.CAMERA_FACING_FRONT &&
                    useFrontCamera
                ) {
                    newCamera = Camera.open(i)
                    frontFacingCameraOrientation = (0 + rotation + 360) % 360
                    // The front camera is mirrored, so the angle is reversed: a sensor orientation
                    // of 270 gives (360 - 270) % 360 = 90, and 0 stays 0.
                    frontFacingCameraOrientation =
                        (360 - frontFacingCameraOrientation) % 360
                    newCamera.setDisplayOrientation(frontFacingCameraOrientation)
                    break
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        if (newCamera != null) {
            val params = newCamera.parameters
            val focusModes: List<String> = params.supportedFocusModes
            // Continuous picture focus is used only where the device lists it; otherwise the
            // default focus mode stays.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.focusMode =
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE
            }
            newCamera.parameters = params
            layout.updateCaptureButton("take")
        }
        return newCamera
    }

    private fun releaseCamera() {
        // Capture is blocked even when this instance is not the owner and the camera is kept.
        safeToTakePicture = false
        if (camera != null) {
            // Only the fragment that last opened the camera stops and releases it.
            if (lastCreatedHashCode == hashCode()) {
                camera?.stopPreview()
                // Removing the callback stops surfaceDestroyed from calling releaseCamera again.
                preview?.holder?.removeCallback(preview)
                try {
                    camera?.setPreviewDisplay(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                camera?.release()
                camera = null
            }
        }
        layout.releaseImageCallbacks()
    }

    private fun takePicture() {
        if (preview != null && safeToTakePicture) {
            // Only the JPEG callback is given; the shutter and raw callbacks are null.
            camera?.takePicture(null, null, pictureCallback)
            safeToTakePicture = false
            layout.changeViewToTakePicture()
        } else {
            Toast.makeText(
                context,
                localizationUtils.getLocalizedString(
                    requireContext(),
                    R.string.md_image_capture_step_error
                ),
                LENGTH_SHORT
            )
                .show()
        }
    }

    private fun saveResult(
        imageUri: Uri?,
        desiredFilename: Long?
    ) {
        // A null URI means the image could not be written, so the user is told and the response
        // stays unchanged.
        if (imageUri == null) {
            Toast.makeText(
                context,
                localizationUtils.getLocalizedString(
                    requireContext(),
                    R.string.md_image_capture_step_empty
                ),
                LENGTH_SHORT
            )
                .show()
            return
        }
        // The response stores the same path the image was written to; a null timestamp records
        // nothing.
        desiredFilename?.let {
            stepResponse.response = getImageFilePath(it)
            notifyResponseChange(stepResponse)
        }
    }

    private fun killBackgroundHandler() {
        if (backgroundHandler != null) {
            // quitSafely lets messages already due finish before the thread's looper stops.
            backgroundHandler?.looper?.quitSafely()
            backgroundHandler = null
        }
    }

    /**
     * The thread is started on first use and reused by later captures until killBackgroundHandler
     * clears it.
     */
    private fun getBackgroundHandler(): Handler {
        val handler = backgroundHandler
        if (handler != null) {
            return handler
        }
        val backgroundThread = HandlerThread("background")
        backgroundThread.start()
        backgroundHandler =
            Handler(backgroundThread.looper)
        return backgroundHandler as Handler
    }

    override fun onDestroy() {
        super.onDestroy()
        killBackgroundHandler()
    }

    private val pictureCallback: Camera.PictureCallback =
        object : Camera.PictureCallback {
            override fun onPictureTaken(
                data: ByteArray,
                camera: Camera?
            ) {
                // Decoding, rotating and writing run off the main thread.
                getBackgroundHandler().post {
                    val options = BitmapFactory.Options()
                    // Decodes at half width and height: a 4000 by 3000 JPEG becomes a 2000 by 1500
                    // bitmap.
                    options.inSampleSize = 2
                    var bitmap =
                        BitmapFactory.decodeByteArray(data, 0, data.size, options)
                    val matrix = Matrix()

                    // For the front camera the angle is tripled: an orientation of 90 rotates by
                    // 270, and 270 rotates by 810, which is the same as 90.
                    val angle = if (step.useFrontFacingCamera()) {
                        frontFacingCameraOrientation * 3
                    } else {
                        backFacingCameraOrientation
                    }

                    matrix.postRotate(angle.toFloat())
                    bitmap = Bitmap.createBitmap(
                        bitmap, 0, 0,
                        bitmap.width, bitmap.height, matrix, false
                    )
                    // Views are only touched on the main looper, since this block runs on the
                    // background thread.
                    Handler(Looper.getMainLooper())
                        .post {
                            layout.updateCaptureButton("retake")
                            preview?.visibility = View.GONE
                            layout.loadImageIntoView(bitmap)
                        }
                    // The capture time in milliseconds names the file, so each capture gets a new
                    // path.
                    captureTimestamp = System.currentTimeMillis()

                    val imageFile = File(getImageFilePath(captureTimestamp!!))
                    if (imageFile.exists()) {
                        imageFile.delete()
                    }

                    imageUri = Uri.fromFile(imageFile)

                    try {
                        FileOutputStream(imageFile).use { out ->
                            bitmap.compress(
                                Bitmap.CompressFormat.JPEG,
                                JPEG_QUALITY,
                                out
                            )
                        }
                    } catch (e: IOException) {
                        e.printStackTrace()
                        imageFile.delete()
                        imageUri = null
                    } finally {
                        // Capture is re-enabled and the button shown whether or not the write
                        // succeeded.
                        safeToTakePicture = true
                        Handler(Looper.getMainLooper())
                            .post { layout.showTakePictureButton() }
                    }

                    // Copies taken now keep the posted save tied to this capture, even if a later
                    // capture changes the fields first.
                    val savedUri = imageUri
                    val savedPath = captureTimestamp
                    Handler(Looper.getMainLooper()).post { saveResultAfterCapture(savedUri, savedPath) }
                }
            }
        }

    /**
     * Called on the main thread with the values captured by pictureCallback.
     */
    protected fun saveResultAfterCapture(
        imageUri: Uri?,
        desiredFilename: Long?
    ) {
        saveResult(imageUri, desiredFilename)
    }

    private fun requestCameraPermission() {
        // The answer arrives in onRequestPermissionsResult under REQUEST_CODE.
        requestPermissions(
            arrayOf(Manifest.permission.CAMERA),
            REQUEST_CODE
        )
    }

    /**
     * The general output directory plus "/<timestamp>.jpeg"; the writer and the saved response
     * both call this, so their paths match.
     */
    private fun getImageFilePath(timestamp: Long): String {
        return (AxonSessionInfo.getGeneralOutputDirectory(
            requireContext()
        ) +
                "/" + timestamp + ".jpeg")
    }

    private fun retakePicture() {
        // The step is marked incomplete at once; the old path stays in the response until a new
        // capture replaces it, and createCamera reopens the camera, releasing any previous one.
        viewModel.currentStepResponseCompleted.value = false
        createCamera()
        layout.changeViewToRetakePicture()
    }
}
