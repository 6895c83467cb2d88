/*
 * Runs a task step whose content is an HTML page shown in a WebView, with the page and the app
 * talking through a JavaScript interface object and clients supplied by WebViewStepViewModel.
 * onViewCreated binds the views, sets up the submit bar and WebView, subscribes to the view
 * model's LiveData, asks for permissions and finally asks for the HTML, which comes back through
 * htmlContent and is loaded. Submit bar taps load javascript: URLs built from string resources,
 * and the page's replies return as LiveData events that save the step or change which buttons
 * show. Picked or photographed images are written to the view model's capture file and handed back
 * through onFileChosen.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.view.View
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.lifecycle.Observer
import androidx.preference.PreferenceManager
import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.WebViewStepViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import java.io.FileOutputStream
import java.io.InputStream
import org.koin.androidx.viewmodel.ext.android.getViewModel
import org.koin.core.parameter.parametersOf

class WebViewStepFragment : BaseStepFragment(R.layout.md_fragment_webview_step) {
    /**
     * Built on first access from the shared step view model's current response and csTaskHelper,
     * so that shared view model must already be available; onViewCreated is the first place it is
     * touched. NONE skips locking, which only holds while every access stays on the main thread.
     */
    val webViewStepViewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<WebViewStepViewModel> {
            parametersOf(
                viewModel.currentStepResponse,
                viewModel.csTaskHelper
            )
        }
    }

    /**
     * Assigned in initWebView; the errorLiveData observer calls it, so initWebView has to run
     * before that observer can fire.
     */
    private lateinit var jsCallbacks: WebViewStepViewModel.WebAppInterface

    private lateinit var loadingProgress: ProgressBar
    /**
     * Nullable because findViewById returns null when the layout has no submit bar; every use goes
     * through ?. so the step still works without one.
     */
    private var submitBar: SubmitBar? = null
    private lateinit var stepTitle: TextView
    private lateinit var webView: WebView

    /**
     * Adds one copy of the intent per activity that can handle it, each pinned with setPackage to
     * that activity's package. For example, two gallery apps resolving ACTION_PICK add two
     * targeted copies. Nothing is added when no activity resolves.
     */
    private fun addIntentsToList(context: Context, list: MutableList<Intent>, intent: Intent) {
        val resInfo: List<ResolveInfo> = context.packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resInfo) {
            val packageName: String = resolveInfo.activityInfo.packageName
            @SuppressLint("RestrictedApi") val targetedIntent = Intent(intent)
            targetedIntent.setPackage(packageName)
            list.add(targetedIntent)
        }
    }

    /**
     * Every observer is bound to viewLifecycleOwner, so updates stop when the view is destroyed
     * and start again for a recreated view.
     */
    private fun addObservers() {
        webViewStepViewModel.notifySubmitBarChange.observe(
            viewLifecycleOwner,
            Observer {
                // The Triple's fields map in order to the back, skip and next flags.
                notifySubmitBarChange(
                    it.first,
                    it.second,
                    it.third
                )
            })

        // The current response is force-unwrapped here, so a stepAction event must not arrive
        // while the shared view model has no current response.
        webViewStepViewModel.stepAction.observe(viewLifecycleOwner, Observer {
            notifyResponseChange(viewModel.currentStepResponse!!)
            viewModel.onSaveStep(
                it,
                viewModel.currentStepResponse
            )
        })

        webViewStepViewModel.showJavascriptError.observe(viewLifecycleOwner, Observer {
            showJavascriptError(it)
        })

        // Besides hiding the spinner, this is where a previously saved response is put back into
        // the page; it runs on this event so the script is injected only after the page has
        // loaded.
        webViewStepViewModel.loadingProgressLiveData.observe(viewLifecycleOwner, Observer {
            loadingProgress.visibility = View.GONE
            if (viewModel.currentStepResponse?.response != null) fillViewsWithExistingData()
        })

        webViewStepViewModel.htmlContent.observe(viewLifecycleOwner, Observer {
            println(">>>>> content: ${it.second}")
            // The first value becomes the base URL that relative links in the generated HTML
            // resolve against; null means no history URL.
            webView.loadDataWithBaseURL(
                it.first,
                it.second,
                "text/html",
                "UTF-8",
                null
            )
        })

        webViewStepViewModel.errorLiveData.observe(viewLifecycleOwner, Observer {
            // The positive action is replaced, so from then on tapping the positive button shows
            // the required-content message instead of running the submit script.
            jsCallbacks.updateSettings(true, true, true)
            submitBar?.let {
                it.setPositiveAction {
                    showJavascriptError(localizationUtils.getLocalizedString(it.context, R.string.md_webview_html_content_required))
                }
            }
        })

        webViewStepViewModel.displayPicture.observe(
            viewLifecycleOwner,
            Observer {
                // No EXTRA_OUTPUT is set, so the camera returns a small bitmap in the "data"
                // extra, which the REQUEST_IMAGE_CAPTURE branch of onActivityResult saves.
                val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                // The capture starts only if some activity can handle it.
                activity?.let {
                    if (takePictureIntent.resolveActivity(it.packageManager) != null) {
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE)
                    }
                }
            })

        webViewStepViewModel.openFileExplorerLiveData.observe(
            viewLifecycleOwner,
            Observer { openFileExplorer() })
    }

    /**
     * Replays the saved response into the page by loading a javascript: URL. The view model's
     * toString serializes the response and is passed as the format argument of the script
     * template. Responses of type "c_text" use the string variant of that template, and all other
     * types use the general one.
     */
    private fun fillViewsWithExistingData() {
        webView.loadUrl(
            if (webViewStepViewModel.step.responseType != "c_text")
                resources.getString(R.string.md_webview_javascript_set_result, webViewStepViewModel.toString(viewModel.currentStepResponse!!))
            else
                resources.getString(R.string.md_webview_javascript_set_result_for_string, webViewStepViewModel.toString(viewModel.currentStepResponse!!))
        )
    }

    @SuppressLint("RestrictedApi")
    private fun getPickImageIntent(): Intent {
        var chooserIntent: Intent? = null
        val intentList: MutableList<Intent> = java.util.ArrayList<Intent>()
        val pickIntent = Intent(
            Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        )

        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            putExtra("return-data", true)
            // The camera writes the full-size image to the view model's capture file through a
            // FileProvider URI; the authority built here must match the FileProvider the app
            // declares.
            putExtra(
                MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().packageName + ".fileprovider",
                    webViewStepViewModel.getImageCaptureFile()
                )
            )
        }
        addIntentsToList(requireContext(), intentList, pickIntent)
        addIntentsToList(requireContext(), intentList, takePhotoIntent)
        if (intentList.isNotEmpty()) {
            chooserIntent = Intent.createChooser(
                intentList.removeAt(intentList.size - 1),
                "Title"
            )
            val listIntent: Array<Parcelable> = intentList.toTypedArray()
            chooserIntent!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, listIntent)
        }
        return chooserIntent!!
    }

    /**
     * The action is stored on the view model before the page script is loaded. While editing, the
     * button saves via the get-result script; otherwise it advances via the next script and
     * clearActions is called.
     */
    private fun initSubmitBar() {
        submitBar?.apply {
            negativeView.visibility = if (webViewStepViewModel.step.isOptional) View.VISIBLE else View.GONE
            submitBar?.setPositiveActionEnabled()
            setPositiveAction {
                if (viewModel.isEditing) {
                    webViewStepViewModel.action = StepAction.ACTION_SAVE
                    webView.loadUrl(resources.getString(R.string.md_webview_javascript_get_result))
                } else {
                    webViewStepViewModel.action = StepAction.ACTION_NEXT
                    webView.loadUrl(resources.getString(R.string.md_webview_javascript_next))
                    clearActions()
                }
            }
            if (webViewStepViewModel.step.isOptional) {
                setNegativeTitle(localizationUtils.getLocalizedString(requireContext(), R.string.md_step_skip))
                setNegativeAction {
                    viewModel.checkForSkipDialog()
                }
            } else {
                negativeView.visibility = View.GONE
            }
        }
    }

    /**
     * JavaScript must be enabled because the whole step is driven by injected javascript: URLs and
     * the exposed interface object. The page reaches that object under the name from
     * md_webview_javascript_prefix, so the scripts in the other string resources have to use the
     * same name.
     */
    private fun initWebView() {
        webView.settings.builtInZoomControls = false
        webView.settings.setSupportZoom(true)
        webView.settings.javaScriptEnabled = true
        webView.settings.setGeolocationEnabled(true)
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.javaScriptCanOpenWindowsAutomatically = true
        webView.settings.allowFileAccess = true
        webView.settings.domStorageEnabled = true
        jsCallbacks = webViewStepViewModel.getWebAppInterface(context = this.context)
        webView.addJavascriptInterface(jsCallbacks, resources.getString(R.string.md_webview_javascript_prefix))
        webView.webChromeClient = webViewStepViewModel.getWebChromeClient()
        webView.webViewClient = webViewStepViewModel.getWebViewClient()
    }

    /**
     * Returns true only when the view model lists at least one permission and one or more of them
     * is not granted. For example, with CAMERA granted and storage denied, the mapped list is
     * [true, false], so the result is true.
     */
    private fun needsToRequestPermissions(): Boolean {
        return webViewStepViewModel.requiredPermissions.let { permissions ->
            if (permissions.isEmpty()) false else {
                permissions.map {
                    ContextCompat.checkSelfPermission(
                        requireContext(),
                        it
                    ) == PackageManager.PERMISSION_GRANTED
                }.let {
                    if (it.isEmpty()) false else it.any { granted -> !granted }
                }
            }
        }
    }

    /**
     * Skip shows only when the page asks for it and the step is optional. The back flag keeps the
     * bar visible only while editing. For example, when not editing and only back is true, the
     * whole bar is hidden.
     */
    private fun notifySubmitBarChange(displayBackButton: Boolean, displaySkipButton: Boolean, displayNextButton: Boolean) {
        submitBar?.let {
            it.negativeView.visibility = if (displaySkipButton && webViewStepViewModel.step.isOptional) View.VISIBLE else View.GONE
            it.positiveView.visibility = if (displayNextButton) View.VISIBLE else View.GONE
            if (viewModel.isEditing) {
                it.setPositiveTitle(localizationUtils.getLocalizedString(it.context, R.string.md_consent_review_save))
                it.visibility = if (displayNextButton || displaySkipButton || displayBackButton) View.VISIBLE else View.GONE
            } else {
                it.setPositiveTitle(localizationUtils.getLocalizedString(it.context, R.string.md_next))
                it.visibility = if (displayNextButton || displaySkipButton) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * The get-result script is loaded before the chooser starts or the permission request is made.
     */
    private fun openFileExplorer() {
        webView.loadUrl(resources.getString(R.string.md_webview_javascript_get_result))
        if (!needsToRequestPermissions()) {
            startActivityForResult(getPickImageIntent(), REQUEST_CODE_FILE_CHOOSER, null)
        } else {
            requestPermission()
        }
    }

    /**
     * When the system dialog can still be shown, the permissions are requested; otherwise the
     * app's details screen in system settings is opened so the user can grant them there.
     */
    private fun requestPermission() {
        if (needsToRequestPermissions()) {
            if (shouldRequestPermission())
                requestPermissions(webViewStepViewModel.requiredPermissions, REQUEST_PERMISSION)
            else {
                // Permissions were denied permanently, send the user to the app settings
                val intent = Intent()
                intent.action = android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                val uri = Uri.fromParts("package", context?.packageName, null)
                intent.data = uri
                context?.startActivity(intent)
            }
        }
    }

    /**
     * A permission never asked before counts as requestable. One asked before follows
     * shouldShowRequestPermissionRationale, which is false after a permanent denial. The stored
     * flag is needed because that call is also false before the first request. If everything was
     * asked before and all rationales are false, the result is false and the settings screen
     * opens.
     */
    private fun shouldRequestPermission(): Boolean {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        return webViewStepViewModel.requiredPermissions.let { permissions ->
            permissions.map {
                // A permission not asked for before can always be requested
                if (sharedPreferences.getBoolean(it, false))
                    shouldShowRequestPermissionRationale(it)
                else
                    true
            }.let {
                if (it.isEmpty()) false else it.any { show -> show }
            }
        }
    }

    /**
     * Results are routed by request code; only RESULT_OK for the two image codes produces a file.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            requestCode == REQUEST_CODE_FILE_CHOOSER && resultCode == Activity.RESULT_OK -> {
                val selectedFileURI = data?.data
                val tempFile = webViewStepViewModel.getImageCaptureFile()
                // The picked content is read fully into memory and written over the capture file,
                // so the page always gets the same app-owned file rather than the external URI.
                selectedFileURI?.let { uri ->
                    val inputStream: InputStream? = requireContext().contentResolver.openInputStream(uri)
                    inputStream?.let {
                        val outputStream = FileOutputStream(tempFile)
                        outputStream.write(it.readBytes())
                        outputStream.close()
                    }
                }

                webViewStepViewModel.setCapturedImageFileName(tempFile)
                webViewStepViewModel.onFileChosen(tempFile)
            }
            requestCode == REQUEST_IMAGE_CAPTURE && resultCode == Activity.RESULT_OK -> {
                // Without EXTRA_OUTPUT the camera returns its picture as the "data" extra.
                val tempFile = webViewStepViewModel.getImageCaptureFile()
                (data?.extras?.get("data") as? Bitmap)?.let { bitmap ->
                    FileOutputStream(tempFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                }
                webViewStepViewModel.setCapturedImageFileName(tempFile)
                webViewStepViewModel.onFileChosen(tempFile)
            }
            // A cancelled or failed pick or capture still reports back with null, so the page
            // learns that no file is coming.
            requestCode == REQUEST_CODE_FILE_CHOOSER || requestCode == REQUEST_IMAGE_CAPTURE ->
                webViewStepViewModel.onFileChosen(null)
            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            REQUEST_PERMISSION -> {
                val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
                // Remember that these permissions have been asked for at least once
                permissions.map {
                    // Each requested permission name is stored as its own preference key, which
                    // shouldRequestPermission reads to tell first requests from repeated ones.
                    sharedPreferences.edit().putBoolean(it, true).apply()
                }

                val allGranted =
                    grantResults.map { it == PackageManager.PERMISSION_GRANTED }.let {
                        it.all { granted -> granted }
                    }
                if (allGranted)
                    requestPermission()
            }
        }
    }

    /**
     * Order matters here: views are bound before the submit bar and WebView are set up, the
     * WebView and jsCallbacks exist before observers attach, and generateHtmlContent comes last so
     * the htmlContent observer is already listening.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        submitBar = view.findViewById(R.id.layout_submit_bar)
        stepTitle = view.findViewById(R.id.stepTitle)
        loadingProgress = view.findViewById(R.id.webview_progress)
        webView = view.findViewById(R.id.webview)

        // The title is set and made visible only when the step text is not blank; the text is
        // rendered as compact HTML.
        if (!webViewStepViewModel.step.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            @Suppress("DEPRECATION")
            stepTitle.text = HtmlCompat.fromHtml(webViewStepViewModel.step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }

        // The step is marked completed as soon as its view is created.
        viewModel.currentStepResponseCompleted.value = true

        initTaskTitleView(view.findViewById(R.id.taskTitle))

        initSubmitBar()
        initWebView()
        addObservers()
        requestPermission()

        webViewStepViewModel.generateHtmlContent()
    }

    fun showJavascriptError(message: String?) {
    }

    companion object {
        const val TAG = "WebViewLayout"

        /**
         * These request codes must stay distinct.
         */
        const val REQUEST_IMAGE_CAPTURE = 1
        /**
         * Distinguishes the chooser result from the camera result in onActivityResult.
         */
        const val REQUEST_CODE_FILE_CHOOSER = 2
        /**
         * Used only with requestPermissions and checked in onRequestPermissionsResult.
         */
        const val REQUEST_PERMISSION = 3
    }
}
