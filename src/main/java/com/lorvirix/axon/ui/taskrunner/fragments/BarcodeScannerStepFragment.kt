/*
 * Runs a task step that scans a barcode with the camera and keeps the decoded text as the step's
 * response. After checking for camera hardware, it observes the view model's camera permission
 * status. Granted shows the scanner, and Denied sets up a button that either asks for the
 * permission or opens the app's settings page. A successful scan pauses the scanner, flashes the
 * layout white, stores the text through the layout and arms a recapture button that clears the
 * result and resumes scanning. Permissions already asked are remembered in the default shared
 * preferences, keyed by permission name.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.google.zxing.ResultPoint
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeResult
import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.fragments.permission.PermissionStatus
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.BarcodeStepViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.BarcodeStepLayout
import org.koin.androidx.viewmodel.ext.android.viewModel

class BarcodeScannerStepFragment : BaseStepFragment(R.layout.md_fragment_barcode_step) {

    /**
     * Supplied through Koin; it provides the hardware check, the decoder factory and the
     * permission status observed below.
     */
    private val barcodeViewModel: BarcodeStepViewModel by viewModel()

    private lateinit var layout: BarcodeStepLayout

    private lateinit var stepScrollView: NestedScrollView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        layout = view.findViewById(R.id.stepView)

        stepScrollView = view.findViewById(R.id.stepScrollView)

        // Without a camera, no permission observation starts, so the scanner is never set up and
        // only the error text is shown.
        if (barcodeViewModel.hasCameraHardware()) {
            startObservingCameraPermissionStatus()
        } else {
            layout.showNoCameraErrorUi(
                localizationUtils.getLocalizedString(
                    requireContext(),
                    R.string.md_image_capture_step_no_camera_error
                )
            )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // This relies on layout having been assigned in onViewCreated, which runs before any view
        // destruction.
        layout.barcodeViewContainer.pauseBarcodeScanning()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results with no permissions, no grant results or another request code are ignored.
        if (permissions.isEmpty() || grantResults.isEmpty().or(requestCode != STEP_PERMISSION_REQUEST)) return

        // Permissions requested in previous lines, and request code is correct, proceed.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // The flag stored per permission lets shouldRequestPermission tell a never-asked
        // permission from one asked before.
        for (permission in permissions) {
            // Mark given permissions as asked.
            prefs?.edit()?.putBoolean(permission, true)?.apply()
        }
        // Only the first grant result is checked, since the camera is the only permission
        // requested; on denial nothing changes and the denied UI stays.
        if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // The status is only rechecked when observing starts, so the grant is shown here.
            permissionObserver.onChanged(PermissionStatus.Granted(cameraPermission))
        }
    }

    /**
     * Used both as the runtime permission and as the shared preferences key.
     */
    private val cameraPermission = android.Manifest.permission.CAMERA

    /**
     * Used by the LiveData observation and called directly from onRequestPermissionsResult; a null
     * status, or one that is neither Granted nor Denied, leaves the UI unchanged.
     */
    private val permissionObserver = object : Observer<PermissionStatus?> {
        override fun onChanged(status: PermissionStatus?) {
            status?.let {
                if (status is PermissionStatus.Granted) {
                    // The user requested, and has access to the permission, hide the
                    // button to request permission and show the barcode scanner
                    layout.showPermissionGrantedUi()

                    // Provide any result that already exists to the user
                    layout.stepResponse.response?.let { response ->
                        updateUiAndSetResponseTo(response)

                        // With a stored response the scanner is prepared but not started, so the
                        // user sees the old result and must press recapture to scan again.
                        initializeBarcodeScanner(startScanning = false)
                    } ?: run {
                        initializeBarcodeScanner(startScanning = true)
                    }

                    layout.permissionRequestButton.setOnClickListener(null)
                } else if (status is PermissionStatus.Denied) {
                    initializePermissionsRequestButton()
                    layout.showPermissionDeniedUi(
                        localizationUtils.getLocalizedString(
                            requireContext(),
                            R.string.md_camera_permission
                        )
                    )
                }
            }
        }
    }

    private fun initializeBarcodeScanner(startScanning: Boolean) {
        layout.barcodeViewContainer.initializeBarcodeViewWith(
            decoderFactory = barcodeViewModel.barcodeDecoderFactory,
            callback = object : BarcodeCallback {
                override fun barcodeResult(result: BarcodeResult?) {
                    if (result != null) {
                        // Briefly flash the layout white to signal a successful scan
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            // View.foreground is settable here only from API 23, so older versions
                            // skip the flash; it turns white 50 ms after the scan and clears 100
                            // ms later.
                            layout.postDelayed({
                                layout.foreground = ColorDrawable(Color.WHITE)
                                layout.postDelayed(
                                    {
                                        layout.foreground = null
                                    },
                                    100L
                                )
                            }, 50)
                        }

                        // Pausing before storing the text means one result per scan; only
                        // recapture resumes scanning.
                        layout.barcodeViewContainer.pauseBarcodeScanning()

                        val scanResult = result.text
                        updateUiAndSetResponseTo(scanResult)
                    } else {
                        // A null result only shows a short toast; scanning is not paused in this
                        // branch.
                        Toast.makeText(
                            context,
                            localizationUtils.getLocalizedString(
                                requireContext(),
                                R.string.md_barcode_scanner_step_empty
                            ),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                override fun possibleResultPoints(resultPoints: MutableList<ResultPoint>?) {
                    // Do nothing.
                }
            }
        )

        // If requested, start up the barcode scanner view
        if (startScanning) {
            resumeScanning()
        }
    }

    private fun initializePermissionsRequestButton() {
        layout.permissionRequestButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    // The permission may already be granted, for example from the settings page,
                    // so the scanner is shown directly with the same result handling as the
                    // observer's Granted branch.
                    if (!needsToRequestPermissions()) {
                        layout.showPermissionGrantedUi()

                        layout.stepResponse.response?.let { response ->
                            updateUiAndSetResponseTo(response)
                            initializeBarcodeScanner(startScanning = false)
                        } ?: run {
                            initializeBarcodeScanner(startScanning = true)
                        }
                        return
                    }
                    // Asks through the system dialog when it is still allowed; otherwise the
                    // permission counts as permanently denied and the user is sent to settings.
                    if (shouldRequestPermission()) {
                        requestPermissions(cameraPermission)
                    } else {
                        val intent = Intent()
                        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                        // Targets the details page of this app's own package.
                        intent.data = Uri.fromParts("package", context?.packageName, null)
                        context?.run {
                            startActivity(intent)
                        }
                    }
                }
            }
        )
    }

    @Suppress("UNUSED_ANONYMOUS_PARAMETER")
    private fun initializeRecaptureButton() {
        layout.barcodeStepRecaptureButton.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // Removing the listener first stops repeated taps from clearing again;
                    // updateUiAndSetResponseTo sets it again on the next result.
                    layout.barcodeStepRecaptureButton.setOnClickListener(null)
                    // User has decided to rescan, hide the old result and
                    // clear it.
                    layout.clearExistingResultAndNotify()
                    layout.barcodeStepRecaptureButton.visibility = View.GONE

                    layout.barcodeViewContainer.visibility = View.VISIBLE
                    resumeScanning()
                }
            }
        )
    }

    private fun needsToRequestPermissions(): Boolean {
        val cameraPermissionState = ContextCompat.checkSelfPermission(
            requireContext(),
            Manifest.permission.CAMERA
        )

        return cameraPermissionState != PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermissions(vararg permissions: String) {
        requestPermissions(permissions, STEP_PERMISSION_REQUEST)
    }

    private fun resumeScanning() {
        // Until the layout is laid out with no pending request, resuming waits for the next layout
        // change, and the listener removes itself so it resumes once.
        if (ViewCompat.isLaidOut(layout) && !layout.isLayoutRequested) {

            layout.barcodeViewContainer.resumeBarcodeScanning()
        } else {
            layout.addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
                override fun onLayoutChange(v: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
                    layout.removeOnLayoutChangeListener(this)

                    layout.barcodeViewContainer.resumeBarcodeScanning()
                }
            })
        }
    }

    private fun shouldRequestPermission(): Boolean {
        // True when the stored flag is absent, or when a rationale should be shown. On the first
        // tap, no flag is stored, so the result is true and the dialog appears. If the permission
        // was asked before and no rationale is due, the result is false.
        return !PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(cameraPermission, false) || shouldShowRequestPermissionRationale(cameraPermission)
    }

    private fun startObservingCameraPermissionStatus() {
        // Bound to viewLifecycleOwner so updates stop once the view is destroyed.
        barcodeViewModel.cameraPermissionStatus.observe(viewLifecycleOwner, permissionObserver)
    }

    private fun updateUiAndSetResponseTo(response: String) {
        layout.onNewResult(response)
        initializeRecaptureButton()

        // Posted so the scroll runs after the layout has measured the new result, bringing it into
        // view.
        stepScrollView.post { stepScrollView.fullScroll(NestedScrollView.FOCUS_DOWN) }
    }

    companion object {
        /**
         * Passed to requestPermissions and checked again in onRequestPermissionsResult.
         */
        const val STEP_PERMISSION_REQUEST = 2508
    }
}
