/*
 * Supports an image capture step. It picks a front or any camera from the step, exposes a camera
 * permission LiveData, decides whether to ask for the permission, and chooses a preview size from
 * the sizes a camera supports.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.Camera
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.preference.PreferenceManager
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.ui.taskrunner.fragments.permission.PermissionRequestListener

class ImageCaptureViewModel(
        context: Application,
        step: ImageCaptureStep
) : AndroidViewModel(context) {

    companion object {
        const val CAMERA_PERMISSION_REQUEST = 11
    }

    val context = context
    val step = step
    val cameraPermission = Manifest.permission.CAMERA

    val cameraPermissionStatus = PermissionRequestListener(this.context, cameraPermission)

    fun checkCameraHardware(): Boolean {
        // A front-facing step needs a front camera specifically; otherwise any camera will do.
        val cameraHardware = if (step.useFrontFacingCamera()) {PackageManager.FEATURE_CAMERA_FRONT} else {PackageManager.FEATURE_CAMERA_ANY}
        return this.context.packageManager.hasSystemFeature(cameraHardware)
    }

    /**
     * Returns the optimal preview size, given a target [width] and [height]
     */
    fun getOptimalPreviewSize(width: Int, height: Int, supportedPreviewSizes: List<Camera.Size>?): Camera.Size? {
        // The tolerance between the target aspect ratio and the actual aspect ratio
        val ASPECT_TOLERANCE = 0.1
        // For width 1080 and height 1920, targetRatio is about 1.78.
        val targetRatio = height.toDouble() / width
        if (supportedPreviewSizes == null) return null

        var optimalSize: Camera.Size? = null
        var minDiff = Double.MAX_VALUE
        for (size in supportedPreviewSizes) {
            // Each size's ratio is width over height, so a 1920x1080 size also gives 1.78 and
            // falls within tolerance of that example target.
            val ratio = size.width.toDouble() / size.height
            if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue
            // Among sizes within tolerance, the one whose height is closest to the target height
            // wins, and a tie keeps the earlier size.
            if (Math.abs(size.height - height) < minDiff) {
                optimalSize = size
                minDiff = Math.abs(size.height - height).toDouble()
            }
        }
        // When no size fits the ratio, fall back to the closest height alone; an empty list still
        // yields null.
        if (optimalSize == null) {
            minDiff = Double.MAX_VALUE
            for (size in supportedPreviewSizes) {
                if (Math.abs(size.height - height) < minDiff) {
                    optimalSize = size
                    minDiff = Math.abs(size.height - height).toDouble()
                }
            }
        }

        return optimalSize
    }

    fun needsToRequestCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(context, cameraPermission) != PackageManager.PERMISSION_GRANTED

    }

    fun shouldRequestPermission(fragment: Fragment): Boolean {
       // While the stored flag for this permission is unset, always ask; once it is true, ask only
       // if the system would show a rationale.
       return if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean(cameraPermission, false)) {
            ActivityCompat.shouldShowRequestPermissionRationale(fragment.requireActivity(), cameraPermission)
        } else {
            true
        }
    }
}
