/*
 * Holds what a barcode-scanning step needs: a camera permission status, a decoder factory limited
 * to a fixed set of formats, and a check for camera presence. The permission LiveData only checks
 * when it is observed, so the UI must observe it to learn the status.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.hardware.Camera
import androidx.lifecycle.AndroidViewModel
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoderFactory
import com.journeyapps.barcodescanner.DefaultDecoderFactory
import com.lorvirix.axon.ui.taskrunner.fragments.permission.PermissionRequestListener

class BarcodeStepViewModel(
        context: Application) : AndroidViewModel(context) {

    private val context: Application = context

    val cameraPermissionStatus = PermissionRequestListener(this.context, Manifest.permission.CAMERA)
    /**
     * Seventeen formats are listed, and a format outside this list is not decoded by this factory.
     */
    val barcodeDecoderFactory: DecoderFactory = DefaultDecoderFactory(listOf(
            BarcodeFormat.AZTEC, BarcodeFormat.CODABAR, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
            BarcodeFormat.CODE_128, BarcodeFormat.DATA_MATRIX, BarcodeFormat.EAN_8, BarcodeFormat.EAN_13,
            BarcodeFormat.ITF, BarcodeFormat.MAXICODE, BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE,
            BarcodeFormat.RSS_14, BarcodeFormat.RSS_EXPANDED, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E,
            BarcodeFormat.UPC_EAN_EXTENSION))

    /**
     * Either check is enough: the camera feature flag, or at least one camera reported by the
     * deprecated Camera API.
     */
    @Suppress("DEPRECATION")
    fun hasCameraHardware(): Boolean = context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)
            || Camera.getNumberOfCameras() > 0
}
