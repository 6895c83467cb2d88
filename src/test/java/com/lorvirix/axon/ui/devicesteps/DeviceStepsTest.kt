/*
 * Robolectric tests of the task runner's device and web page steps. Each test builds a one- or
 * two-step task through runTask, which always appends a completion step. It starts the task
 * through RunnerDriver and works the step as the device would: granting permissions, setting
 * shadow state, tapping views, calling WebView client callbacks or feeding camera frames. Most
 * tests end in finishAndUpload, which walks to completion, uploads and returns the stored
 * responses as text. The test then looks for the answer in that text or in the files rule.server
 * keeps. until and previewFrame serve the barcode tests, and NoPlaceGeocoder replaces the
 * geocoder's name lookup in one location test.
 */
package com.lorvirix.axon.ui.devicesteps

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import android.provider.Settings
import android.webkit.WebChromeClient
import android.content.pm.PackageManager
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.camera.CameraInstance
import com.journeyapps.barcodescanner.camera.CameraManager
import com.lorvirix.axon.R
import com.lorvirix.axon.di.axonModule
import com.lorvirix.axon.flask.ui.tasks.tasksModule
import com.lorvirix.axon.managers.taskrunner.di.taskExecutionModule
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.ui.taskrunner.fragments.BarcodeScannerStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.CompletionStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.FormStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.ImageCaptureStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.LocationStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.WebViewStepFragment
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.WebViewStepViewModel
import com.lorvirix.axon.ui.taskrunner.taskActivityModule
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.testutil.AxonRule
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * The device and web page steps run from a task as the tasks tab starts it, against the server
 * stand-in: camera and WebView on Robolectric's shadows, map and location through the Play
 * services stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceStepsTest {

    @get:Rule
    val rule = AxonRule(cortexModule, axonModule, taskExecutionModule, taskActivityModule, tasksModule)

    private lateinit var driver: RunnerDriver
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // A new driver for each test; tasks are added only when a test calls runTask.
        driver = RunnerDriver(rule.server, rule.koin)
    }

    /**
     * The completion step is always last, and initAxon runs after addTask. The task is then
     * fetched by the fixed name "Device task".
     */
    private fun runTask(vararg steps: Pair<String, com.google.gson.JsonObject.() -> Unit>) =
        driver.addTask("survey", "Device task", *steps, "completion" to {}).let {
            rule.initAxon()
            driver.fetchTask("Device task")
        }

    /** Finishes the run through the completion step and uploads it; the stored step responses as text. */
    private fun finishAndUpload(activity: androidx.fragment.app.FragmentActivity, task: com.lorvirix.axon.model.task.Task): String {
        // In a one-step task the first positive press reaches completion; a test already there
        // skips that press. The second press, on completion, finishes the activity.
        if (driver.step(activity) !is CompletionStepFragment) driver.pressPositive(activity)
        assertTrue(driver.step(activity) is CompletionStepFragment)
        driver.pressPositive(activity)
        assertTrue(activity.isFinishing)
        assertTrue(driver.upload(task) is TaskUploadEvent.Completed)
        // Joins all stored step responses with newlines, so callers can search for a substring.
        return driver.storedStepResponses().values.joinToString("\n")
    }

    private fun tap(view: View, x: Float, y: Float) {
        val down = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0))
        // Down and up at the same point 50 ms apart make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    /**
     * Searches depth-first: the first SurfaceView found among the children wins, and null is
     * returned if there is none.
     */
    private fun findSurface(view: View): SurfaceView? = when (view) {
        is SurfaceView -> view
        is ViewGroup -> (0 until view.childCount).asSequence().mapNotNull { findSurface(view.getChildAt(it)) }.firstOrNull()
        else -> null
    }

    /** Location is allowed and the device last knew it at [latitude], [longitude]. */
    private fun grantLocation(latitude: Double, longitude: Double) {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locationManager = app.getSystemService(LocationManager::class.java)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).also {
            // Timestamped now, with GPS enabled and fine location granted, so the step has a known
            // last position.
            it.latitude = latitude; it.longitude = longitude; it.time = System.currentTimeMillis()
        })
    }

    @Test
    fun location_currentLocationThenATapOnTheMap_isUploadedAsLatLng() {
        grantLocation(52.52, 13.405)
        val task = runTask("location" to { addProperty("c_use_current_location", true) })
        val activity = driver.start(task).get()
        val fragment = driver.step(activity) as LocationStepFragment
        driver.idle()
        // The answer is "latitude:longitude" as text.
        assertEquals("52.52:13.405", fragment.viewModel.currentStepResponse!!.response)

        val surface = findSurface(fragment.requireView().findViewById(R.id.mapContainer))!!
        // Taps 100 px right of the centre; the test expects the same latitude and a larger
        // longitude.
        tap(surface, surface.width / 2f + 100, surface.height / 2f)
        driver.idle()
        val (lat, lng) = (fragment.viewModel.currentStepResponse!!.response as String).split(":").map { it.toDouble() }
        assertEquals(52.52, lat, 1e-9)
        assertTrue(lng > 13.405)
        // The shown result holds the new longitude as text.
        assertTrue(fragment.requireView().findViewById<TextView>(R.id.resultTextView).text.contains("$lng"))

        // stored as a GeoJSON point: longitude first
        assertTrue(finishAndUpload(activity, task).contains("\"coordinates\":[\"$lng\",\"52.52\"]"))
    }

    @Test
    @Config(shadows = [NoPlaceGeocoder::class])
    fun location_searchForAnUnknownPlace_showsNotFound() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val task = runTask("location" to {})
        val activity = driver.start(task).get()
        val fragment = driver.step(activity) as LocationStepFragment
        driver.idle()
        val search = fragment.requireView().findViewById<TextInputLayout>(R.id.locationSearch)
        search.editText!!.setText("Nowhere at all")
        // The search action starts the lookup, as the keyboard's search key would.
        search.editText!!.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
        // Waits off the main thread, letting the background lookup finish before its result is
        // idled onto the main looper.
        driver.await { Thread.sleep(200) }
        driver.idle()
        assertEquals(app.getString(R.string.md_cannot_find_location), search.error)
        // The failed search leaves no answer.
        assertEquals(null, fragment.viewModel.currentStepResponse!!.response)
    }

    /** Runs a task with a web view step of [resultType] showing [body], up to the page having loaded. */
    private fun openPage(resultType: String, body: String): Triple<androidx.fragment.app.FragmentActivity, com.lorvirix.axon.model.task.Task, WebView> {
        // The body is wrapped in a minimal page, and c_result_type sets the kind of answer stored.
        val task = runTask("web_view" to {
            addProperty("c_result_type", resultType)
            addProperty("c_html_content", "<html><head></head><body>$body</body></html>")
        })
        val activity = driver.start(task).get()
        val webView = (driver.step(activity) as WebViewStepFragment).requireView().findViewById<WebView>(R.id.webview)
        driver.idle()
        // Robolectric's WebView loads no pages, so the test calls onPageFinished itself. It passes
        // the base URL of the last loadDataWithBaseURL, as a loaded page would.
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadDataWithBaseURL.baseUrl)
        driver.idle()
        return Triple(activity, task, webView)
    }

    @Test
    fun webView_thePagesAnswerReachesTheBridge_savesAndMovesOn() {
        val (activity, task, webView) = openPage("c_text", "<input id='a'/>")
        val page = shadowOf(webView)
        // A required step gets lorvirixIsOptional = false in the page data it loads.
        assertTrue(page.lastLoadDataWithBaseURL.data.contains("var lorvirixIsOptional = false;"))
        // The page has finished loading: the scripts went in and the spinner went away, also on a first visit.
        assertEquals(View.GONE, driver.step(activity).requireView().findViewById<View>(R.id.webview_progress).visibility)

        // The page's script calls the bridge from the WebView's own thread.
        val bridge = page.getJavascriptInterface(app.getString(R.string.md_webview_javascript_prefix)) as WebViewStepViewModel.WebAppInterface
        // join makes sure the call has returned before idle runs what it posted to the main
        // thread.
        Thread { bridge.goForward("hello page") }.apply { start(); join() }
        driver.idle()
        // The bridge's answer both saves the response and moves on to completion.
        assertTrue(driver.step(activity) is CompletionStepFragment)
        assertTrue(finishAndUpload(activity, task).contains("hello page"))
    }

    @Test
    fun location_insideAForm_theCurrentLocationIsTheFormsAnswer() {
        grantLocation(48.85, 2.35)
        // One new id ties the two steps together. It is the form's _id and the location's
        // c_parent_step, which makes the location an item inside the form.
        val formId = rule.server.newId()
        val task = runTask("form" to { addProperty("_id", formId) }, "location" to {
            addProperty("c_use_current_location", true)
            add("c_parent_step", com.google.gson.JsonObject().apply { addProperty("_id", formId); addProperty("object", "c_step") })
        })
        val activity = driver.start(task).get()
        val form = driver.step(activity) as FormStepFragment
        driver.idle()
        // The form hosts its items as child fragments; single fails unless there is exactly one
        // location item.
        val item = form.childFragmentManager.fragments.filterIsInstance<LocationStepFragment>().single()
        // The form's own submit bar is the only one on screen.
        assertEquals(null, item.requireView().findViewById<View>(R.id.layout_submit_bar))
        assertTrue(item.requireView().findViewById<TextView>(R.id.resultTextView).text.contains("48.85"))
        // Uses GeoJSON order, longitude first, with both numbers stored as strings.
        assertTrue(finishAndUpload(activity, task).contains("\"coordinates\":[\"2.35\",\"48.85\"]"))
    }

    @Test
    fun webView_thePagesFileInput_getsAPickedOrATakenPicture_andItIsUploaded() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Both intents get a resolving app, so the chooser has something to offer.
        val pick = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val capture = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        listOf(pick to "gallery", capture to "camera").forEach { (intent, pkg) ->
            shadowOf(app.packageManager).addResolveInfoForIntent(intent, ResolveInfo().apply {
                activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" }
            })
        }
        val (activity, task, webView) = openPage("c_image_capture", "<input type='file' accept='image/*'/>")
        val page = shadowOf(webView)
        var chosen: Array<Uri>? = null
        // Acts as the page's file input. It calls onShowFileChooser with a callback that keeps the
        // chosen URIs, then returns the intent the activity started for a result. captureOnly
        // decides isCaptureEnabled.
        val fileInput = { captureOnly: Boolean ->
            page.webChromeClient!!.onShowFileChooser(webView, { chosen = it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf("image/*")
                override fun isCaptureEnabled() = captureOnly
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            })
            driver.idle()
            shadowOf(activity).nextStartedActivityForResult
        }

        // Picked from the gallery: the chooser offers both apps, the picked file is copied for the page.
        val picked = File(app.cacheDir, "picked.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val chooser = fileInput(false)
        // Without capture the step starts a chooser rather than one app.
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
        // The result carries the picked file's URI; the file the page receives holds the same
        // three bytes.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        driver.idle()
        val forPage = File(chosen!!.single().path!!)
        assertArrayEquals(byteArrayOf(1, 2, 3), forPage.readBytes())

        // Taken with the camera: its picture replaces the file.
        val camera = fileInput(true)
        // With capture enabled, the camera intent is started directly.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        chosen = null
        // The camera's answer is an 8×6 bitmap in the "data" extra. The step writes it as JPEG
        // into the same file the page already has.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK,
            Intent().putExtra("data", android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)))
        driver.idle()
        assertEquals(forPage, File(chosen!!.single().path!!))
        val jpeg = forPage.readBytes()
        // 0xFF is the first byte of a JPEG's start-of-image marker.
        assertEquals(0xFF.toByte(), jpeg[0])

        // The page answers with the file's name; the picture goes up with the response.
        val bridge = page.getJavascriptInterface(app.getString(R.string.md_webview_javascript_prefix)) as WebViewStepViewModel.WebAppInterface
        Thread { bridge.goForward(forPage.name) }.apply { start(); join() }
        driver.idle()
        finishAndUpload(activity, task)
        // single fails unless exactly one image capture response was stored; its c_value.storageId
        // keys the server's file slot.
        val stored = rule.server.objects("c_step_responses").map { it.asJsonObject }.single { it["type"].asString == "c_image_capture" }
        assertArrayEquals(jpeg, rule.server.files[stored.getAsJsonObject("c_value")["storageId"].asString]!!.second)
    }

    @Test
    fun imageCapture_theTakenPicture_isSavedUnderAxonAndUploadedAsTheAnswer() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A camera feature and one back camera let the step open a camera.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val task = runTask("image_capture" to {})
        val activity = driver.start(task).get()
        val fragment = driver.step(activity) as ImageCaptureStepFragment
        driver.idle()

        // The camera hands its JPEG to the picture callback, as the device does after takePicture.
        val jpeg = ByteArrayOutputStream().also {
            android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        // pictureCallback is private, so reflection hands it the JPEG directly, as
        // Camera.takePicture would.
        val callback = ImageCaptureStepFragment::class.java.getDeclaredField("pictureCallback")
            .apply { isAccessible = true }.get(fragment) as Camera.PictureCallback
        callback.onPictureTaken(jpeg, null)
        // Polls every 10 ms off the main thread until the step has saved the picture and set its
        // path as the answer.
        val answer = driver.await {
            while (fragment.viewModel.currentStepResponse?.response == null) Thread.sleep(10)
            fragment.viewModel.currentStepResponse!!.response as String
        }
        // The picture is saved under filesDir, in an axon folder, with a numeric .jpeg name.
        assertTrue(answer, Regex(".*/axon/\\d+\\.jpeg").matches(answer))
        assertTrue(answer.startsWith(app.filesDir.path))
        assertTrue(File(answer).length() > 0)
        // the answer goes up as a file: the server's slot for it holds the JPEG's bytes
        val progress = mutableListOf<Int>()
        // UNDISPATCHED runs the coroutine at once up to its first suspension, so collection has
        // begun before the upload starts. The job is cancelled once the upload is done.
        val events = GlobalScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            rule.get<ResponseUploader>().events.collect { if (it is TaskUploadEvent.Progress) progress.add(it.progress) }
        }
        finishAndUpload(activity, task)
        events.cancel()
        // in percent: the sent file, then the whole response
        assertEquals(listOf(100, 100), progress)
        val stored = rule.server.objects("c_step_responses").map { it.asJsonObject }.single { it["type"].asString == "c_image_capture" }
        assertArrayEquals(File(answer).readBytes(), rule.server.files[stored.getAsJsonObject("c_value")["storageId"].asString]!!.second)
    }

    @Test
    fun barcode_withoutCameraPermission_offersTheRequest_andAGrantAfterADenialScans() {
        // The camera is present but permission is not granted, so the step shows the request label
        // and hides the scanner.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val task = runTask("barcode_scanner" to {})
        val activity = driver.start(task).get()
        val fragment = driver.step(activity) as BarcodeScannerStepFragment
        driver.idle()
        val root = fragment.requireView()
        assertEquals(app.getString(R.string.md_camera_permission),
            root.findViewById<TextView>(R.id.barcodeStepRequestPermissionLabel).text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.barcodeStepBarcodeView).visibility)

        // "Allow access", answered as the device answers the activity's recorded request: denied (the device may
        // ask again, so it reports a rationale), then granted
        for (result in listOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED)) {
            // Each pass clicks "Allow access" and answers the request that click recorded.
            root.findViewById<View>(R.id.barcodeStepRequestPermissionButton).performClick()
            if (result == PackageManager.PERMISSION_DENIED)
                shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true)
            answerPermissionRequest(activity, result)
        }
        // After the grant, the scanner shows and the request button goes away.
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.barcodeStepBarcodeView).visibility)
        assertEquals(View.GONE, root.findViewById<View>(R.id.barcodeStepRequestPermissionButton).visibility)
        // A frame carrying a QR code is read as the answer.
        previewFrame(root, "granted code")
        until { fragment.viewModel.currentStepResponse?.response == "granted code" }
    }

    @Test
    fun barcode_afterADenialTheDeviceWillNotAskAgain_theButtonOpensTheAppSettings() {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val activity = driver.start(runTask("barcode_scanner" to {})).get()
        val button = driver.step(activity).requireView().findViewById<View>(R.id.barcodeStepRequestPermissionButton)
        driver.idle()
        button.performClick()
        // Denied with no rationale set, so the device will not ask again.
        answerPermissionRequest(activity, PackageManager.PERMISSION_DENIED)
        // The same button now opens the app's details in Settings.
        button.performClick()
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    private fun answerPermissionRequest(activity: Activity, result: Int) {
        // Robolectric records requestPermissions both as the last requested permission and as an
        // activity started for a result; the two request codes must match.
        val request = shadowOf(activity).lastRequestedPermission
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(request.requestCode, asked.requestCode)
        // Granted before the result arrives, so permission checks made while handling it already
        // see the grant.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // The answer mirrors the system's: the asked names and one result per name, in the request
        // extras.
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(result)))
        driver.idle()
    }

    @Test
    fun barcode_withoutACamera_showsTheNoCameraError() {
        // No camera feature or camera info is set, so the step reports that it has no camera and
        // hides the request button.
        val task = runTask("barcode_scanner" to {})
        val activity = driver.start(task).get()
        val root = driver.step(activity).requireView()
        assertEquals(app.getString(R.string.md_image_capture_step_no_camera_error),
            root.findViewById<TextView>(R.id.barcodeStepRequestPermissionLabel).text.toString())
        assertEquals(View.GONE, root.findViewById<View>(R.id.barcodeStepRequestPermissionButton).visibility)
    }

    @Test
    fun barcode_aScannedFrameIsTheAnswer_anUnreadableOneIsNot_andRescanClearsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        val task = runTask("barcode_scanner" to {})
        val activity = driver.start(task).get()
        val fragment = driver.step(activity) as BarcodeScannerStepFragment
        val root = fragment.requireView()
        val answer = { fragment.viewModel.currentStepResponse?.response }
        // A frame with no code gives no answer; the next frame, which has a code, does.
        previewFrame(root, null)
        previewFrame(root, "first code")
        until { answer() == "first code" }
        assertEquals("first code", root.findViewById<TextView>(R.id.barcodeStepResultLabel).text.toString())

        root.findViewById<View>(R.id.barcodeStepRecaptureButton).performClick()
        // Rescan clears the answer at once.
        assertEquals(null, answer())
        previewFrame(root, "second code")
        until { answer() == "second code" }
        // The upload holds the second scan.
        assertTrue(finishAndUpload(activity, task).contains("second code"))
    }

    /**
     * Polls every 5 ms for up to 10 s, idling the main looper between checks; the assertion fails
     * the test once the time is up.
     */
    private fun until(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!check()) { assertTrue(System.currentTimeMillis() < end); driver.idle(); Thread.sleep(5) }
    }

    /** The camera hands the scanner an NV21 preview frame showing a QR code of [text], or nothing. */
    private fun previewFrame(root: View, text: String?) {
        val scanner = root.findViewById<BarcodeView>(R.id.zxing_barcode_surface)
        // The scanner draws its preview on one TextureView child; single fails otherwise.
        val surface = (0 until scanner.childCount).map { scanner.getChildAt(it) }.filterIsInstance<TextureView>().single()
        // The preview can only be fed once the preview size is known and the surface is laid out.
        until { scanner.previewSize != null && surface.width > 0 }
        // No surface texture exists yet, so one is attached and the listener is told, which lets
        // the preview start.
        if (surface.surfaceTexture == null) {
            surface.setSurfaceTexture(SurfaceTexture(0))
            surface.surfaceTextureListener!!.onSurfaceTextureAvailable(surface.surfaceTexture!!, surface.width, surface.height)
        }
        // getCameraManager is private, so reflection reaches the camera the scanner opened.
        val manager = CameraInstance::class.java.getDeclaredMethod("getCameraManager").apply { isAccessible = true }
        val camera = (manager.invoke(scanner.cameraInstance) as CameraManager).camera
        val callback = ShadowCamera::class.java.getDeclaredField("previewCallback").apply { isAccessible = true }
        // The shadow keeps the preview callback in a private field; once it is set, the scanner is
        // ready to take frames.
        until { callback.get(shadowOf(camera)) != null }
        val (w, h) = camera.parameters.previewSize.let { it.width to it.height }
        // NV21 is a full-size luma plane followed by half as much interleaved chroma, hence
        // w·h·3/2 bytes, which is 460800 for 640×480. Luma is flat, and chroma at 0x80 carries no
        // colour.
        val frame = ByteArray(w * h * 3 / 2) { if (it < w * h) 0x60 else 0x80.toByte() }
        if (text != null) {
            // The code is half the shorter side and centred: for 640×480, the side is 240,
            // starting at row 120 and column 200.
            val side = minOf(w, h) / 2
            val code = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side)
            for (y in 0 until side) for (x in 0 until side)
                // Only luma is written: dark modules become 0, light ones 0xff.
                frame[(y + (h - side) / 2) * w + x + (w - side) / 2] = if (code[x, y]) 0 else 0xff.toByte()
        }
        // The frame goes to the callback the scanner registered, as a camera preview would deliver
        // it.
        shadowOf(camera).invokePreviewCallback(frame)
    }
}

/**
 * The device's geocoding service, knowing no place: Robolectric's ShadowGeocoder leaves out the
 * blocking getFromLocationName(String, Int) the location step calls, whose real body waits a
 * minute for a service that isn't there.
 */
@Implements(Geocoder::class)
class NoPlaceGeocoder {
    /**
     * An empty list reads as no match for the name.
     */
    @Implementation
    fun getFromLocationName(locationName: String, maxResults: Int): List<Address> = emptyList()
}
