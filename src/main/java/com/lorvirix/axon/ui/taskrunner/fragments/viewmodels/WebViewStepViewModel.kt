package com.lorvirix.axon.ui.taskrunner.fragments.viewmodels

import android.Manifest
import android.app.Application
import android.content.Context
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.lifecycle.AndroidViewModel

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.cs.CSTaskHelper
import com.lorvirix.axon.managers.taskrunner.FormStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.WebViewFormStep
import com.lorvirix.axon.model.step.WebViewStep
import com.lorvirix.axon.ui.base.SingleLiveEvent
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.model.primitives.ObjectId

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.Date

import kotlin.Pair
import kotlin.Triple
import kotlin.io.readBytes

/**
 * csTaskHelper may be null, but replaceHtmlTokens dereferences it, so steps whose customType is
 * study_journey_webview need a helper.
 */
class WebViewStepViewModel(
    val context: Application,
    val stepResponse: StepResponse<*>,
    val localizationUtils: LocalizationUtils,
    val csTaskHelper: CSTaskHelper?
) : AndroidViewModel(context) {

    /**
     * Methods branch on step.type and cast to WebViewStep or WebViewFormStep (and stepResponse to
     * FormStepResponse or StringStepResponse) to match, so the step and response types must agree.
     */
    val step: Step = stepResponse.step
    /**
     * Button visibility sent by the page, in the order back, skip, next.
     */
    val notifySubmitBarChange = SingleLiveEvent<Triple<Boolean, Boolean, Boolean>>()
    /**
     * Posted by saveResult after each stored result, carrying the action field as it stands at
     * that moment.
     */
    val stepAction = SingleLiveEvent<StepAction>()
    val showJavascriptError = SingleLiveEvent<String?>()
    /**
     * First is the base folder URL, second is the prepared HTML.
     */
    val htmlContent = SingleLiveEvent<Pair<String, String>>()
    val errorLiveData = SingleLiveEvent<Unit>()
    /**
     * Posted when the page's file request asks for capture; openFileExplorerLiveData is posted for
     * any other file request.
     */
    val displayPicture = SingleLiveEvent<Unit>()
    val loadingProgressLiveData = SingleLiveEvent<Unit>()
    val openFileExplorerLiveData = SingleLiveEvent<Unit>()
    /**
     * Bridge methods set this before calling saveResult. getStepResult does not change it, so it
     * posts whatever action was last set, which is ACTION_NONE at first.
     */
    var action: StepAction = StepAction.ACTION_NONE
    // The page's pending file request, answered once a picture is picked or taken.
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    // The camera is needed only when the step (or one of its form items) captures an image
    val requiredPermissions: Array<String> by lazy {
        val permissionList = arrayListOf<String>()

        if (step.type == StepType.WebViewForm) {
            val webViewFormStep = stepResponse.step as WebViewFormStep
            if (webViewFormStep.formItems.any { it.type == StepType.ImageCapture }) {
                permissionList.add(Manifest.permission.CAMERA)
            }
        } else if (step.responseType == "c_image_capture") {
            permissionList.add(Manifest.permission.CAMERA)
        }

        // An empty array means no runtime permission is needed.
        permissionList.toTypedArray()
    }

    /**
     * Besides returning the localized message that is shown in place of the page, it posts
     * errorLiveData, so a step without HTML still renders text and observers learn about it.
     */
    private fun getError(): String {
        errorLiveData.postValue(Unit)
        return localizationUtils.getLocalizedString(context, R.string.md_webview_no_html_content)
    }

    /**
     * For a form this is the id of the first ImageCapture item; first throws
     * NoSuchElementException when there is none, so callers need such an item. Other steps use
     * their own id.
     */
    private fun getImageCaptureStepId(): String {
        return if (step.type == StepType.WebViewForm) {
            val stepWebViewForm = stepResponse.step as WebViewFormStep
            val stepImageCapture = stepWebViewForm.formItems.first { it.type == StepType.ImageCapture }
            stepImageCapture.id.stringRepresentation()
        } else {
            stepResponse.step.id.stringRepresentation()
        }
    }

    private fun isStepContentOrigin(origin: String?): Boolean {
        return origin?.let { Uri.parse(it).scheme.equals("file", ignoreCase = true) } ?: false
    }

    private fun notifyStepResponseLoad() {
        loadingProgressLiveData.postValue(Unit)
    }

    /**
     * Replaces tokens written in braces, e.g. "Visit {c_visit_number}" with tracked answer "3"
     * becomes "Visit 3". c_visit_number is set only when a "journey_number" answer exists.
     */
    private fun replaceHtmlTokens(htmlSource: String): String {
        var htmlResult = htmlSource
        val tokensMap = HashMap<String, String>()

        // c_journey_number is put in the map every time, while c_visit_number is added only when
        // the answer is tracked.
        tokensMap["c_journey_number"] = "${csTaskHelper!!.patientData.journeyNumber}"
        csTaskHelper.trackedAnswersMap[CSTaskHelper.ANSWER_JOURNEY_NUMBER]?.let {
            tokensMap["c_visit_number"] = it
        }

        // This is plain text replacement, so a token with no map entry, such as {other}, stays in
        // the HTML unchanged.
        tokensMap.forEach {
            htmlResult = htmlResult.replace("{${it.key}}", it.value)
        }

        return htmlResult
    }

    /**
     * The response is stored before the action is posted, so an observer reacting to the action
     * reads the new answer.
     */
    private fun saveResult(response: String?) {
        toStepResponse(response)
        stepAction.postValue(action)
    }

    /**
     * Looks up the sub-response whose step id equals stepId and writes the value there; nothing
     * happens when no sub-response matches.
     */
    private fun <T> setFormSubStepResponse(formStepResponse: FormStepResponse, stepId: ObjectId, response:T) {
        val webViewFormSubStep = formStepResponse.response
                ?.asSequence()?.filter { it.step.id == stepId }?.map { it }?.firstOrNull()
        // The cast is not checked at run time, so T is not compared here with the sub-step's own
        // response type; endDate is stamped only on a matched sub-response.
        @Suppress("UNCHECKED_CAST")
        (webViewFormSubStep as? StepResponse<T>)?.response = response
        webViewFormSubStep?.endDate = Date()
    }

    fun generateHtmlContent() {
        step.apply {
            // Any step that is not a WebViewStep is cast to WebViewFormStep, so only these two
            // types can reach this method.
            val htmlSource = if (this is WebViewStep) {
                this.htmlContent
            } else {
                (this as WebViewFormStep).htmlContent
            }

            // If the page has a <head> tag, the init target text is replaced in place; the init
            // snippet is formatted with "true" for optional steps and "false" otherwise.
            val parseHtmlSource = htmlSource?.let {
                if (it.contains("<head>")) {
                    it.replace(context.resources.getString(R.string.md_webview_javascript_init_target),
                        context.resources.getString(
                        R.string.md_webview_javascript_init_replacement, if (!step.isOptional)  "false" else "true"))
                } else {
                    // With no <head> tag, the init snippet is placed before the page and closed
                    // with </head>.
                    StringBuilder("${context.resources.getString(
                        R.string.md_webview_javascript_init_replacement, if (!step.isOptional)  "false" else "true")}</head>")
                        .append(it).toString()
                }
            } ?: getError()

            // Token replacement runs only for this customType; every other page is posted as
            // parsed.
            val finalHtmlSource = if (customType == "study_journey_webview") {
                replaceHtmlTokens(parseHtmlSource)
            } else {
                parseHtmlSource
            }
            // Relative references in the page resolve against the step's output folder, which is
            // also where getImageCaptureFile writes pictures.
            val assetsFolder = "file://${AxonSessionInfo.getGeneralOutputDirectory(
                context, step.id.stringRepresentation())}/"
            htmlContent.postValue(Pair(assetsFolder, finalHtmlSource))
        }
    }

    /**
     * Builds <step output dir>/<image capture step id>.jpg, creating missing parent folders first.
     */
    fun getImageCaptureFile(): File {
        val folderPath = AxonSessionInfo.getGeneralOutputDirectory(
            context, stepResponse.step.id.stringRepresentation())
        val fileName = "${folderPath}/${getImageCaptureStepId()}.jpg"
        val file = File(fileName)

        file.parentFile?.apply {
            if (!exists()) {
                file.parentFile?.mkdirs()
            }
        }

        // createNewFile leaves an existing file in place and returns false, so taking another
        // picture reuses the same path.
        file.createNewFile()
        return file
    }

    fun getWebAppInterface(context: Context?): WebAppInterface {
        return WebAppInterface(context)
    }

    fun getWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            var UNCAUGHT_ERROR_MESSAGE = "Uncaught ReferenceError:"

            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                // Messages without the "Uncaught ReferenceError:" prefix are shown as they are.
                // With it, the prefix is removed and the rest trimmed, e.g. "Uncaught
                // ReferenceError: foo is not defined" becomes "foo is not defined"; a message that
                // is empty after trimming is not shown.
                if (!consoleMessage.message().contains(UNCAUGHT_ERROR_MESSAGE)) {
                    showJavascriptError.postValue(consoleMessage.message())
                } else if (consoleMessage.message().contains(UNCAUGHT_ERROR_MESSAGE)) {
                    val errorMessage = consoleMessage
                        .message().replace(UNCAUGHT_ERROR_MESSAGE, "").trim { it <= ' ' }
                    if (errorMessage.isNotEmpty()) {
                        showJavascriptError.postValue(errorMessage)
                    }
                }

                Log.d(">>>>>", "Message: ${consoleMessage.message()}")
                return super.onConsoleMessage(consoleMessage)
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) {
                // Allows geolocation only for file-scheme pages, and the final false means the
                // decision is not retained, so each prompt asks again.
                callback?.invoke(origin, isStepContentOrigin(origin), false)
                super.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
            override fun onPermissionRequest(request: PermissionRequest?) {
                // File-scheme pages get every resource they request (for example camera or
                // microphone); requests from any other origin are denied.
                request?.let {
                    if (isStepContentOrigin(it.origin?.toString())) {
                        it.grant(it.resources)
                    } else {
                        it.deny()
                    }
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: WebChromeClient.FileChooserParams?
            ): Boolean {
                println(">>>>> openFileChooser: $fileChooserParams")
                // An earlier pending request is answered with null first, so the page never waits
                // on a callback that has been replaced.
                this@WebViewStepViewModel.filePathCallback?.onReceiveValue(null)
                this@WebViewStepViewModel.filePathCallback = filePathCallback
                if (fileChooserParams?.isCaptureEnabled == true) displayPicture.postValue(Unit)
                else openFileExplorerLiveData.postValue(Unit)
                // Returning true tells the WebView the app handles the chooser and will answer the
                // callback later through onFileChosen.
                return true
            }
        }
    }

    fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                try {
                    // Form steps and single steps get different bundled scripts, chosen by step
                    // type.
                    val jsFileName = if (step.type == StepType.WebViewForm) "js/WebViewFormScripts.js" else "js/WebViewScripts.js"
                    val stream: InputStream = context.assets.open(jsFileName)
                    val buffer: ByteArray = stream.readBytes()
                    // NO_WRAP keeps the Base64 text on one line so it can be placed inside the
                    // JavaScript string of the wrapper resource.
                    val encoded: String = Base64.encodeToString(buffer, Base64.NO_WRAP)
                    view.evaluateJavascript(context.resources.getString(
                        R.string.md_webview_javascript_injection_wrapper, encoded), null
                    )
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }

                try {
                    view.evaluateJavascript("javascript:lorvirixUpdateUISettings();", null)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }

                // The progress event ends the loading; a saved response is then restored into the
                // page.
                notifyStepResponseLoad()
            }

            /**
             * Returning false lets the WebView load every link itself, so navigation stays inside
             * this view.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }
        }
    }

    /**
     * Only the file name is stored; toStepResponse later adds the step's output folder when the
     * page reports the name. For a form, the first ImageCapture sub-response receives it.
     */
    fun setCapturedImageFileName(fileName: File) {
        if (step.type == StepType.WebViewForm) {
            @Suppress("UNCHECKED_CAST")
            val response = (stepResponse as FormStepResponse).response as List<StepResponse<*>>
            val imageCaptureResponse = response
                .first { it.step.type == StepType.ImageCapture }
            (imageCaptureResponse as StringStepResponse).response = fileName.name
        } else {
            (stepResponse as StringStepResponse).response = fileName.name
        }
    }

    /**
     * Hands the picked or taken picture (null when cancelled) to the page's file request.
     */
    fun onFileChosen(file: File?) {
        filePathCallback?.onReceiveValue(file?.let { arrayOf(Uri.fromFile(it)) })
        // Clearing the callback makes a second call do nothing until the page asks again.
        filePathCallback = null
    }

    /**
     * For a form, the page sends JSON keyed by item index, e.g. {"0":"Ann","1":["a","b"]}; a null
     * response is parsed as "{}", which sets every sub-answer to null. For other steps the string
     * is stored directly, with empty turned into null.
     */
    fun toStepResponse(webViewResponse: String?) {
        if (step.type == StepType.WebViewForm) {
            val objJsonElement = JsonParser.parseString(webViewResponse ?: "{}")
            val jsonObj: JsonObject = objJsonElement.asJsonObject

            val webViewFormStep = step as WebViewFormStep
            val formStepResponse = stepResponse as FormStepResponse
            // Keys are the positions in formItems as strings, so the page must number items in
            // that same order.
            webViewFormStep.formItems.forEachIndexed { index: Int, step: Step ->
                val jsonElement = jsonObj.get(index.toString())

                when(step.type) {
                    StepType.Autocomplete,
                    StepType.BarcodeScanner,
                    StepType.Date,
                    StepType.Email,
                    StepType.ImageChoice,
                    StepType.Text,
                    StepType.TextScale,
                    StepType.TimeOfDay,
                    StepType.ValuePicker -> {
                        // Text-like answers are kept as strings, and an empty string becomes null.
                        setFormSubStepResponse(formStepResponse,
                            step.id, jsonElement?.asString?.ifEmpty { null })
                    }

                    StepType.Boolean,
                    StepType.Instruction -> {
                        setFormSubStepResponse(formStepResponse,
                            step.id, jsonElement?.asString?.toBoolean())
                    }

                    StepType.ContinuousScale -> {
                        setFormSubStepResponse(formStepResponse,
                            step.id, jsonElement?.asString?.toFloat())
                    }

                    StepType.IntegerScale,
                    StepType.TimeInterval -> {
                        setFormSubStepResponse(formStepResponse,
                            step.id, jsonElement?.asString?.toInt())
                    }

                    StepType.Location,
                    StepType.TextChoice -> {
                        // An array such as ["a","b"] is stored as "a:b".
                        setFormSubStepResponse(formStepResponse,
                            step.id, jsonElement?.asJsonArray?.joinToString(":") { it.asString })
                    }

                    StepType.Numeric -> {
                        val numericStep = step as NumericStep
                        setFormSubStepResponse(formStepResponse, numericStep.id,
                            jsonElement?.asString?.let { numVal ->
                                if (numVal.isBlank()) {
                                    null
                                } else {
                                    // "3" is stored as 3 when useDecimal is false and "3.5" as 3.5
                                    // when it is true; a blank value becomes null.
                                    when (numericStep.useDecimal) {
                                        true -> numVal.toDouble()
                                        false -> numVal.toInt()
                                    }
                                }
                            })
                    }

                    StepType.ImageCapture -> {
                        // The page sends a bare file name such as "item.jpg", which is stored as
                        // "<form step output dir>/item.jpg".
                        val stepId = webViewFormStep.id.stringRepresentation()
                        val folderPath = "${AxonSessionInfo.getGeneralOutputDirectory(context, stepId)}"
                        setFormSubStepResponse(formStepResponse,
                            step.id, jsonElement?.asString?.ifEmpty { null }?.let { "$folderPath/$it" })
                    }

                    else -> {
                    }
                }
            }
        } else {
            (stepResponse as StringStepResponse).apply {
                // For image capture, "pic.jpg" becomes "<step output dir>/pic.jpg"; a null or
                // empty value is stored as null.
                response = if (this.step.responseType == "c_image_capture") {
                    if (!webViewResponse.isNullOrEmpty()) {
                        val stepId = stepResponse.step.id.stringRepresentation()
                        "${AxonSessionInfo.getGeneralOutputDirectory(context, stepId)}/${webViewResponse}"
                    } else {
                        null
                    }
                } else {
                    webViewResponse?.ifEmpty { null }
                }
            }
        }

        // endDate is set on every call, including skips with a null response.
        stepResponse.endDate = Date()
    }

    /**
     * Reverses toStepResponse for the page: a form gives JSON keyed by position in the response
     * list, and other steps give the response text, or "" when it is null.
     */
    fun toString(stepResponse: StepResponse<*>): String {
        return if (step.type == StepType.WebViewForm) {
            val formStepResponse = stepResponse as FormStepResponse
            val jsonResponse = JsonObject()
            formStepResponse.response?.forEachIndexed { index, subStepResponse ->
                when (subStepResponse.step.type) {
                    StepType.Boolean -> {
                        // A null Boolean answer is sent as false rather than left out.
                        jsonResponse.addProperty(index.toString(),
                            subStepResponse.response?.toString()?.toBoolean() ?: false)
                    }

                    StepType.ImageCapture -> {
                        val imagePath = subStepResponse.response?.toString()
                        if (imagePath.isNullOrEmpty()) {
                            jsonResponse.addProperty(index.toString(), "")
                        } else {
                            // Only the file name goes back to the page, matching the bare name the
                            // page sent in.
                            jsonResponse.addProperty(index.toString(), File(imagePath).name)
                        }
                    }

                    else -> {
                        jsonResponse.addProperty(index.toString(), subStepResponse.response?.toString() ?: "")
                    }
                }
            }
            jsonResponse.toString()
        } else {
            stepResponse.response?.toString() ?: ""
        }
    }

    inner class WebAppInterface(privateContext: Context?) {

        /**
         * Falls back to the application context when no context is given, so localized messages
         * can always be loaded.
         */
        val localContext = privateContext ?: this@WebViewStepViewModel.context

        @JavascriptInterface
        fun getStepResult(stepResult: String?) {
            Log.d("WebViewLayout", "getStepResult: stepResult $stepResult")
            // Instruction steps are saved as "true" whatever the page sends, null included.
            if (step.responseType == "c_instruction") {
                saveResult("true")
                return
            }

            if (stepResult != null) {
                step.responseType?.apply {
                    when (this) {
                        "c_boolean" -> {
                            // Only the exact lowercase strings "true" and "false" pass; "True" or
                            // "1" show an error and nothing is saved.
                            if (stepResult != "true" && stepResult != "false") {
                                showJavascriptError.postValue(localizationUtils.getLocalizedString(
                                    localContext, R.string.md_webview_result_not_a_boolean))
                                return
                            }
                            saveResult(stepResult)
                        }

                        "c_numeric" -> {
                            try {
                                if (stepResult.isEmpty()) {
                                    saveResult(stepResult)
                                    return
                                }
                                if (stepResult.matches("[a-zA-Z]+".toRegex()) || stepResult.toDouble().isNaN()
                                    || stepResult.toDouble().isInfinite()) {
                                    showJavascriptError.postValue(localizationUtils.getLocalizedString(
                                        localContext, R.string.md_webview_result_not_a_number))
                                    return
                                }
                                saveResult(stepResult)
                            } catch (ex: Exception) {
                                showJavascriptError.postValue(ex.message)
                            }
                        }

                        else -> saveResult(stepResult)
                    }
                } ?: saveResult(stepResult)
            } else {
                // A null result is never saved; text, boolean and numeric steps get their own
                // message, and all other types get the generic one.
                step.responseType?.apply {
                    when (this) {
                        "c_boolean" -> {
                            showJavascriptError.postValue(localizationUtils.getLocalizedString(
                                localContext, R.string.md_webview_result_null_boolean))
                            return
                        }

                        "c_text" -> {
                            showJavascriptError.postValue(localizationUtils.getLocalizedString(
                                localContext, R.string.md_webview_result_null_text))
                            return
                        }

                        "c_numeric" -> {
                            showJavascriptError.postValue(localizationUtils.getLocalizedString(
                                localContext, R.string.md_webview_result_null_numeric))
                            return
                        }
                        else -> {
                            showJavascriptError.postValue(localizationUtils.getLocalizedString(localContext, R.string.md_webview_result_null))
                        }
                    }
                } ?: kotlin.run {
                    showJavascriptError.postValue(localizationUtils.getLocalizedString(localContext, R.string.md_webview_result_null))
                }
            }
        }

        @JavascriptInterface
        fun skip() {
            Log.d("WebViewLayout", "skip")
            action = StepAction.ACTION_NEXT
            saveResult(null)
        }

        @JavascriptInterface
        fun goForward(stepResult: String?) {
            Log.d("WebViewLayout", "goForward: stepResult $stepResult")
            action = StepAction.ACTION_NEXT
            saveResult(stepResult)
        }

        @JavascriptInterface
        fun goBackward(stepResult: String?) {
            Log.d("WebViewLayout", "goBackward: stepResult $stepResult")
            // A null result going back shows an error and leaves both the response and action
            // unchanged.
            if (stepResult != null) {
                action = StepAction.ACTION_PREV
                saveResult(stepResult)
            } else {
                showJavascriptError.postValue(localizationUtils.getLocalizedString(
                    localContext, R.string.md_webview_result_null))
            }
        }

        @JavascriptInterface
        fun updateSettings(displayBackButton: Boolean, displaySkipButton: Boolean,
            displayNextButton: Boolean) {
            Log.d("WebViewLayout", "updateSettings() displayBackButton: $displayBackButton " +
                "displaySkipButton: $displaySkipButton displayNextButton: $displayNextButton")
            // Values are passed through unchecked; the observer decides how to show the submit
            // bar.
            notifySubmitBarChange.postValue(Triple(displayBackButton, displaySkipButton, displayNextButton))
        }

        @JavascriptInterface
        fun setStepResult(): String {
            val stepResult = this@WebViewStepViewModel.toString(stepResponse)
            Log.d("WebViewLayout", "setStepResult: stepResult $stepResult")
            return stepResult
        }
    }
}
