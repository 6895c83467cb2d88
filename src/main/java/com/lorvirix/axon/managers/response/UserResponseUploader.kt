/*
 * Uploads task responses to the Cortex backend as a phased state machine: each stored
 * PendingResponse moves through ResponseCreation, FileUploads, MarkComplete and Completed.
 * uploadPendingResponse saves the response and dispatches on its phase, and each phase handler
 * sets the next phase and calls back into it, so one response runs to its end inside a single
 * suspending call chain. uploadingResponses marks responses in flight, and uploaderJob gates every
 * phase; once cancelled it stays inactive until initJob replaces it. Authentication tasks bypass
 * the queue and register an account, then log in. Progress and outcomes are emitted as
 * TaskUploadEvent values on events, and login, logout and connectivity changes restart or cancel
 * uploads.
 */
package com.lorvirix.axon.managers.response

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.webkit.MimeTypeMap
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.delegates.AccountDelegate
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.TaskUploadEvent
import com.lorvirix.axon.model.task.AuthenticationTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.cortex.api.APIPathFactory
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.event.Event
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.Gender
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.FilePropertyValue
import com.lorvirix.cortex.model.contextobjects.FileUpload
import com.lorvirix.cortex.model.contextobjects.PropertyInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.ParseException
import java.util.Collections
import java.util.Date
import java.util.Locale
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Responsible for uploading responses.
 */
class UserResponseUploader(val pendingResponseDelegate: PendingResponseDelegate,
                           val sessionInfo: AxonSessionInfo,
                           val connectivityManager: NetworkConnectivityManager,
                           val cortexParser: CortexParser,
                           val cortexUtils: CortexUtils,
                           val axonUtils: AxonUtils2,
                           val notificationBus: NotificationBus,
                           val accountDelegate: AccountDelegate,
                           val cortexClient : MdCortex) : ResponseUploader, CoroutineScope {

    companion object {
        const val TAG = "TaskUploader"
    }

    /**
     * Parent job of coroutineContext, read before each phase and between file uploads. A cancelled
     * Job never becomes active again, so launches on this scope do nothing useful until initJob
     * assigns a fresh one.
     */
    internal var uploaderJob = Job()

    /**
     * Responses currently inside an upload chain. It is synchronized because the IO coroutines and
     * the file progress handler both touch it. contains() matches by PendingResponse equality,
     * while filterPendingResponseForTaskId matches by taskId.
     */
    private val uploadingResponses = Collections.synchronizedList(ArrayList<PendingResponse>())
    /**
     * Identifiers of task responses handed to the store by sendResponse; cleared whenever a user
     * logs in or out.
     */
    private val processedTaskResults = Collections.synchronizedSet(mutableSetOf<String>())
    /**
     * Has its own Job, so the startup pass and the system event listener are not cancelled by
     * cancelAllPendingResponseUploads, which only cancels uploaderJob.
     */
    private val notificationBusScope = CoroutineScope(Dispatchers.IO+Job())

    /**
     * Created with no replay and no extra buffer, so emit suspends until every current subscriber
     * has taken the event, and an event emitted while nobody collects is lost.
     */
    internal val uploaderEvents : MutableSharedFlow<TaskUploadEvent> = MutableSharedFlow()

    // Restarts the uploader job and resumes pending uploads once the network is back.
    private val connectivityListener = UploaderConnectivityListener(this)

    /**
     * A getter rather than a stored value, so each launch picks up whichever uploaderJob is
     * current at that moment, including one replaced by initJob.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + uploaderJob

    override val events: SharedFlow<TaskUploadEvent>
        get() = uploaderEvents

    override var lastTaskResponse: TaskResponse? = null

    /**
     * Registers for connectivity changes, then starts a pass over responses left in the store
     * earlier and the system event listener, both on notificationBusScope so that a later upload
     * cancellation does not stop them.
     */
    init {
        connectivityManager.addNetworkConnectivityListener(connectivityListener)
        notificationBusScope.launch {
            uploadPendingResponses()
        }
        notificationBusScope.launch { listenForSystemEvents() }
    }

    /**
     * Replaces the job only when it is inactive, so calling this while uploads run keeps them
     * attached to the same job instead of orphaning them.
     */
    internal fun initJob() {
        if (!uploaderJob.isActive) {
            uploaderJob = Job()
        }
    }

    /**
     * Cancel all pending responses.
     */
    internal fun cancelAllPendingResponseUploads() {

        // Cancelling the context cancels uploaderJob itself, so every coroutine launched on this
        // scope is cancelled, and phase handlers that check isActive report a cancellation instead
        // of continuing.
        Log.d(TAG, "Cancelling pending response uploads.")
        coroutineContext.cancel()

        // Clearing the in-flight list lets the next pass, after initJob, pick these responses up
        // again from their stored phases.
        if (uploadingResponses.isNotEmpty()) {
            uploadingResponses.clear()
        }
    }

    /**
     * Returns the first response whose taskId equals the given id ignoring case, or null when none
     * matches or the collection is empty.
     */
    private fun filterPendingResponseForTaskId(taskId: String, responseSet: Collection<PendingResponse>): PendingResponse? {
        return responseSet.firstOrNull() { it.taskId.equals(taskId, ignoreCase = true)
        }
    }

    /**
     * Builds a step id to upload map from the step responses returned by the server. For each step
     * it parses the file values and keeps the upload for the "content" facet; a step with several
     * file values keeps only the last one found, and a step with none adds nothing. Example: steps
     * A (file value with a content upload) and B (text) give {A: upload}. An element that is not a
     * JSON object makes asJsonObject throw.
     */
    private fun getFileUploadsByStep(stepResponses:JsonArray): Map<String, FileUpload> {
        val fileUploads = HashMap<String, FileUpload>()
        for (o in stepResponses) {
            val jsonStepResponse = o.asJsonObject
            val stepId = jsonStepResponse.get("_id").asString

            val fileVals = getFileValuesForStepResponse(jsonStepResponse)
            for (i in fileVals) {
                // The value can arrive either wrapped in a PropertyInstance or as the
                // FilePropertyValue itself; both branches end in the same content facet lookup.
                if (i is PropertyInstance) {
                    val propVal = i.value
                    if (propVal is FilePropertyValue) {
                        val fileUpload = propVal.getUploadForFacet("content")
                        if (fileUpload != null) {
                            fileUploads[stepId] = fileUpload
                        }
                    }
                } else if (i is FilePropertyValue) {
                    val fileUpload = i.getUploadForFacet("content")
                    if (fileUpload != null) {
                        fileUploads[stepId] = fileUpload
                    }
                }
            }
        }
        return fileUploads

    }

    /**
     * Returns a list of zero or one value. c_value is read first, and when it is null or a Boolean
     * the c_file property is used instead; for example, a c_value of true leads to c_file. A null
     * parsed instance gives an empty list.
     */
    private fun getFileValuesForStepResponse(stepResponse: JsonObject): List<Any> {
        val stepResponseInstance = cortexParser.createObjectInstance(stepResponse)
        var value = stepResponseInstance?.valueForPropertyWithName("c_value")
        if (value== null || value is Boolean) {
            value = stepResponseInstance?.fileValueWithPropertyName("c_file")
        }
        val result = ArrayList<Any>()
        if (value != null) {
            result.add(value)
        }
        return result
    }

    /**
     * Only responses already in flight are searched, so progress for a file of a response not in
     * an upload chain is ignored.
     */
    private fun getPendingResponseForUploadingFileName(fileName: String): PendingResponse? {
        return uploadingResponses.firstOrNull { it.hasFileUploadWithFileName(fileName) }
    }

    /**
     * Expects event data with "filename" and "progress"; a missing filename throws at the !!. The
     * progress is stored on the response at once, while the events are emitted in a coroutine on
     * the uploader scope so the event caller is not suspended; when uploaderJob is cancelled that
     * coroutine does not run.
     */
    internal fun onFileUploadProgressEvent(event: Event) {
        event.data?.let {
            val fileName = it.getString("filename")!!
            val progress = it.getFloat("progress")
            getPendingResponseForUploadingFileName(fileName)?.let {
                it.setUploadProgressForFile(fileName, progress)
                launch {
                    Log.d(TAG, "Upload progress for $fileName: $progress")
                    emitFileUploadProgress(it, fileName, progress)
                    notifyUploadingTaskResponse(it)
                }
            }
        }
    }

    /**
     * Reads data["object"]["new"]: "account" in any case triggers the login path, "noAuthEntity"
     * the logout path, and anything else or a missing value does nothing. A non-map "object" or
     * non-string "new" throws from the casts.
     */
    internal fun onNewUserEvent(event: Event) {

        event.data?.let { data ->
            val objectFromData  = data["object"] as Map<*, *>?
            objectFromData?.let {
                val objectNew = it["new"] as String?
                objectNew?.let {
                    if (it.equals("account", ignoreCase = true)) {
                        onUserLoginEvent()
                    }
                    else if (it.equals("noAuthEntity", ignoreCase = true)) {
                        onUserLogoutEvent()
                    }
                }
            }
        }
    }

    /**
     * initJob must come before the launch, because after a logout cancellation a launch on the old
     * job would be cancelled at once and the pass would never run.
     */
    internal fun onUserLoginEvent() {

        Log.d(TAG, "New user login detected.")
        initJob()
        processedTaskResults.clear()
        launch { uploadPendingResponses() }

    }

    /**
     * Leaves uploaderJob cancelled; uploads resume only after initJob runs again, from a login
     * event or sendResponse.
     */
    internal fun onUserLogoutEvent() {

        Log.d(TAG, "User logout detected.")

        processedTaskResults.clear()
        cancelAllPendingResponseUploads()
    }

    /**
     * Returns null only when the current user has no consent documents directory. Otherwise it
     * writes the bytes to directory/fileName, replacing any file of that name, and returns that
     * path; write errors are logged rather than thrown.
     */
    private fun saveUploadedConsentPdfAndGetPath(fileName: String, pdfByteArray: ByteArray): String? {

        val dirPath = sessionInfo.getConsentDocumentsPathForCurrentUser() ?: return null

        val pdfFile = dirPath + "/" + fileName

        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(pdfFile)
            fos.write(pdfByteArray)
        } catch (e: FileNotFoundException) {
            Log.e(TAG, "Unexpected exception while trying to save consent file:", e)
        } catch (e: IOException) {
            Log.e(TAG, "Unexpected exception while trying to save consent file:", e)
        } finally {

            // Closing sits in finally so the stream is released on both the success and the
            // failure paths.
            try {
                if (fos != null) {
                    fos.close()
                }
            } catch (e: IOException) {
                Log.e(TAG, "Unexpected exception while closing stream:", e)
            }

        }

        return pdfFile
    }

    /**
     * Reports a cancellation and runs the given action only when uploaderJob is inactive;
     * otherwise it does nothing.
     */
    private suspend fun whenJobIsNotActive(pendingResponse:PendingResponse, fault:Fault?=null, action:()->Unit) {
        if (!uploaderJob.isActive) {
            notifyJobCancellation(pendingResponse, fault)
            action()
        }
    }

    /**
     * Notification Functions
     */

    suspend fun notifyJobCancellation(pendingResponse:PendingResponse, fault:Fault?=null) {
        // When the device is offline, the given fault (which may be null) is wrapped as a sub
        // fault of a kUnknownHost fault so subscribers can tell the upload stopped for lack of
        // connectivity; when online the fault passes through unchanged. Either way the response
        // leaves the in-flight list but stays in the store.
        Log.d(TAG, "Uploader job cancelled ... stopping upload process.")
        setFailedPendingResponse(pendingResponse, if (!connectivityManager.isConnected()) {
            Fault(UserResponseUploader::class.java.name, "kUnknownHost", "No internet connection",
                "/", null, listOf(fault)
            )
        }
        else fault)
    }

    suspend fun notifyPreparingToSendTaskResponse(task: Task) {
            Log.d(TAG, "Preparing response. ")
            uploaderEvents.emit(TaskUploadEvent.Preparing(task.id.stringRepresentation(),task.type))
    }

    suspend fun notifySendTaskResponseCompleted(taskId: String, taskType:TaskType) {
        Log.d(TAG, "Response upload completed.")
        uploaderEvents.emit(TaskUploadEvent.Completed(taskId,taskType))
    }

    /**
     * Identifies the failure by the queued response; the Task overload below serves authentication
     * tasks, which never get a pending response.
     */
    suspend fun notifySendTaskResponseFailed(pr: PendingResponse, fault: Fault?) {
        Log.d(TAG, "Response upload failed: " + fault?.message)
        uploaderEvents.emit(TaskUploadEvent.Error(pr.taskId,pr.taskType,fault))
    }

    suspend fun notifySendTaskResponseFailed(task: Task, fault: Fault?) {
            Log.d(TAG, "Response upload failed: " + fault?.message)
            uploaderEvents.emit(TaskUploadEvent.Error(task.id.stringRepresentation(),task.type,fault))
    }

    suspend fun notifyStartSendingTaskResponse(task: Task) {
        Log.d(TAG, "Starting to send task response. ")
        uploaderEvents.emit(TaskUploadEvent.Started(task.id.stringRepresentation(),task.type))
    }


    /**
     * Emitted at every phase start and before and after each file upload, so subscribers see
     * several Uploading events per response.
     */
    suspend fun notifyUploadingTaskResponse(pr:PendingResponse) {
        Log.d(TAG, "Uploading task response. ")
        uploaderEvents.emit(TaskUploadEvent.Uploading(pr.taskId,pr.taskType))
    }

    /**
     * Upload Functions
     */

    suspend fun modifyTaskResponse(taskResponseId: ObjectId, success: Boolean): AxonResult<Boolean> {

        // Marks a task response record completed. Without a logged-in user it PUTs to the
        // update_public_response route, wrapping the body under taskResponseData together with the
        // record id and, when known, the public user token; with a user it updates the
        // c_task_responses object directly. The !! throws if the client returns null, and the
        // CortexResult maps one-to-one onto AxonResult.
        Log.d(TAG, "Modifying task response, completed = true")
        // Modify the task response object.
        val map = JsonObject().apply {
            addProperty("c_completed", true)
            // The object was created just above, so the check always passes and c_success is sent
            // with the given flag.
            if (!has("c_success")) {
                addProperty("c_success", success)
            }
        }

        val body = Body().apply {
            addProperty(FastBodyProperty(map))
        }

        val res = if (cortexClient.currentUser == null) {

            val path =  cortexUtils.routeFromComponents("routes", "update_public_response")

            // add the body.
             val taskResObj = body.apiRepresentation().apply {
                 val publicUserToken = sessionInfo.publicUserToken
                 if (!publicUserToken.isNullOrEmpty()) {
                     addProperty("c_public_user",
                         sessionInfo.publicUserToken
                     )
                 }
            }

            // wrap the object.
            val taskRes = JsonObject().apply {
                addProperty("c_task_response", taskResponseId.stringRepresentation())
                add("taskResponseData", taskResObj)
            }

            cortexClient.put(path, null, taskRes)!!
        } else {
            cortexClient.updateObject("c_task_responses", taskResponseId, body)!!
        }

        return when (res) {
            is CortexResult.Success -> {
                AxonResult.Success(true)
            }
            is CortexResult.Error -> {
                AxonResult.Error(res.fault)
            }
        }
    }

    /**
     * Order matters: the Completed event is emitted, the response is deleted from the store and
     * dropped from the in-flight list, and only then a new pass starts, so this response cannot be
     * picked again and the next stored one is chained on. The outer pass later skips responses
     * this nested pass already finished, since they are gone from the store.
     */
    suspend fun onTaskUploadCompleted(pendingResponse: PendingResponse){
        val taskId = pendingResponse.taskId
        val taskType = pendingResponse.taskType
        notifySendTaskResponseCompleted(taskId, taskType)
        pendingResponseDelegate.delete(pendingResponse)
        filterPendingResponseForTaskId(
            pendingResponse.taskId,
            uploadingResponses
        )
            ?.let {
                uploadingResponses.remove(it)
            }
        uploadPendingResponses()
    }

    /**
     * Maps form fields onto signUp arguments: name parts under path keys, email, mobile formatted
     * for the default locale's country, password, dob, gender, role, token, an image file path and
     * custom c_ fields. Without a public user token it fails with FAULT_PUBLIC_USER_REQUIRED
     * before any request; a missing email or password throws at the !! in the signUp call.
     */
    suspend fun registerAccount(fieldNamesToValues: Map<String, String>): AxonResult<Account> {

        var dob: Date? = null

        val firstName = fieldNamesToValues[APIPathFactory.createPathWithComponents("name", "first")]
        val lastName = fieldNamesToValues[APIPathFactory.createPathWithComponents("name", "last")]
        val email = fieldNamesToValues["email"]
        val mobile = fieldNamesToValues["mobile"]?.let {
            PhoneNumberUtils.formatNumber(
                it, Locale.getDefault().country
            )
        }
        val password = fieldNamesToValues["password"]

        // An unparseable dob is logged and left null, so registration continues without a date of
        // birth.
        try {
            val dobStr = fieldNamesToValues["dob"]
            dob = dobStr?.let {
                axonUtils.dateFromString(it,
                    true
                )
            }
        } catch (e: ParseException) {
            Log.e(TAG, "Unexpected exception while parsing DOB:", e)
        }

        var gender = fieldNamesToValues["gender"]

        // A non-empty gender is normalised by a round trip through the Gender enum; null or empty
        // passes through, and signUp then omits it.
        gender = if (!gender.isNullOrEmpty()) {
            val genderEnum = Gender.genderFromString(gender)
            Gender.stringFromGender(genderEnum,
                false
            )
        }
        else {
            gender
        }

        val role = fieldNamesToValues["role"]
        val token = fieldNamesToValues["token"]
        val imagePath = fieldNamesToValues["image"]
        val imageFile = imagePath?.let { File(it) }
        // The image is decoded only when the path points at an existing file; decodeFile returns
        // null for data it cannot decode, which signUp treats as no image.
        val image = if (imageFile!= null && imageFile.exists()) {
          BitmapFactory.decodeFile(imageFile.absolutePath)
        } else null

        val customAccountFields = HashMap<String, String?>()

        // Example: keys c_consent, c_task and email yield custom fields {c_consent}; c_task is
        // sent separately at the registration level as the task id.
        for (key in fieldNamesToValues.keys) {
            if (key.startsWith("c_") && key != "c_task") {
                customAccountFields[key] = fieldNamesToValues[key]
            }
        }

        val publicUserId = sessionInfo.publicUserToken

        val taskId = fieldNamesToValues["c_task"]

        if (publicUserId.isNullOrEmpty()) {
            val fault = axonUtils.createLegacyAxonFault("FAULT_PUBLIC_USER_REQUIRED")
            return AxonResult.Error(fault)
        }

        val id = ObjectId(publicUserId)

        return signUp(
            id, token, firstName, lastName, email!!,
            mobile, password!!, taskId, gender, dob, role, image, customAccountFields
        )

    }

    /**
     * Reloads the store, finds the response for the task id ignoring case, and resumes it from its
     * stored phase; nothing happens when none is stored. No initJob call is made here, so after a
     * cancellation the launched coroutine does not run.
     */
    override fun retrySendingResponse(task: Task) {
        launch {
            val taskId = task.id.stringRepresentation()
            val responses = pendingResponseDelegate.loadPendingResponses()
            val pendingResponse = filterPendingResponseForTaskId(taskId, responses)
            if (pendingResponse!= null) {
                uploadPendingResponse(pendingResponse)
            }
        }
    }

    /**
     * Create and send record for authentication task.
     */
    suspend fun sendAuthTaskResponse(task: Task, taskResponse: TaskResponse) {
        // Once started, registration, login and the resulting events run to the end even if
        // uploaderJob is cancelled meanwhile.
        withContext(NonCancellable) {

            notifyStartSendingTaskResponse(task)
            val map = pendingResponseDelegate.createAuthResponse(task, taskResponse)
            val taskAuthResult = registerAccount(map)

            if (taskAuthResult is AxonResult.Success) {
                notifySendTaskResponseCompleted(task.id.stringRepresentation(), task.type)
            }
            else if (taskAuthResult is AxonResult.Error) {
                notifySendTaskResponseFailed(task, taskAuthResult.fault)
            }
        }
    }

    /**
     * Creates and sends the task response. If the response is already queued, the pending uploads
     * are resumed instead; otherwise a pending response is created and sent.
     */
    override fun sendResponse(task: Task, taskResponse: TaskResponse) {
            // Revives the job first so the launch below is not cancelled when a logout cancelled
            // the previous one.
            initJob()
            launch {
                // Already queued: just resume the pending uploads.
                if (pendingResponseDelegate.contains(taskResponse.identifier)) {
                    Log.d(TAG, "Task response is already in the upload queue waiting to be uploaded.")
                    uploadPendingResponses()
                    return@launch
                }

                Log.d(TAG, "Starting to send task response.")
                notifyPreparingToSendTaskResponse(task)

                // Authentication responses are never stored, so a failed registration is not
                // retried by later passes.
                if (task is AuthenticationTask) {
                        sendAuthTaskResponse(task, taskResponse)
                    return@launch
                }

                // Without a study id the response is neither stored nor uploaded; subscribers have
                // received only the Preparing event.
                val studyId = sessionInfo.studyId ?: return@launch


                // The pass after storing uploads the new response along with any older stored
                // ones, in the order the store returns them.
                processedTaskResults.add(taskResponse.identifier)
                pendingResponseDelegate.createPendingResponse(studyId, task, taskResponse)
                uploadPendingResponses()
            }

    }

    /**
     * Requires taskResponseId, set by uploadContent; the !! throws if it is missing. On success
     * the phase moves to Completed and the chain continues. On error the response keeps the
     * MarkComplete phase in the store, so a later pass retries only the completion update.
     */
    suspend fun setCompletedPendingResponse(pendingResponse: PendingResponse){

        Log.d(TAG, "Response upload completed: $pendingResponse")
        // Progress 100 reports the files as done before the record is marked complete.
        uploaderEvents.emit(TaskUploadEvent.Progress(pendingResponse.taskId,pendingResponse.taskType,100))

        val taskResponseId = pendingResponse.taskResponseId!!
        val id = ObjectId(taskResponseId)

        val modifyTaskResponseResult = modifyTaskResponse(id, pendingResponse.getTaskCompletionSucceeded())
        if (modifyTaskResponseResult is AxonResult.Success) {
            Log.d(TAG, "Task response was successfully modified.")
            pendingResponse.uploadPhase = PendingResponse.UploadPhase.Completed
            uploadPendingResponse(pendingResponse)
        }
        else if (modifyTaskResponseResult is AxonResult.Error) {
            val fault = modifyTaskResponseResult.fault
            Log.d(TAG, "Task response modification failed: " + fault?.message)
            setFailedPendingResponse(pendingResponse, fault)
        }
    }

    /**
     * Only the in-flight entry is removed; the response stays stored with its current phase, so
     * the next pass (connectivity restored, login, or a new sendResponse) resumes from that phase.
     */
    suspend fun setFailedPendingResponse(pendingResponse: PendingResponse, fault: Fault?){

        Log.d(TAG, "Pending response upload failed: " + fault?.message)
        filterPendingResponseForTaskId(
            pendingResponse.taskId,
            uploadingResponses
        )
            ?.let {
                uploadingResponses.remove(it)
            }

        notifySendTaskResponseFailed(pendingResponse, fault)
    }

    /**
     * Rejects an empty email or password before any request. Builds the account JSON and a
     * registration wrapper with the public user id and optional task id, posts it to the
     * research_register route, then stores the returned group id, logs in with the same
     * credentials and uploads the thumbnail. The result depends on the registration and login
     * outcomes; a login failure becomes kInternalLoginFail with the login fault as sub fault.
     */
    suspend fun signUp(
        publicUserId: ObjectId,
        token: String?,
        firstName: String?,
        lastName: String?,
        email: String,
        mobile: String?,
        password: String,
        taskId: String?,
        gender: String?,
        dob: Date?,
        role: String?,
        thumbImage: Bitmap?,
        customAccountFields: Map<String, Any?>?
    ): AxonResult<Account>
    {
        if (email.isEmpty() || password.isEmpty()) {
            val fault =
                axonUtils.createLegacyAxonFault("FAULT_INCOMPLETE_PARAMS")
            return AxonResult.Error(fault)
        }

        val account = JsonObject().apply {

            val name = JsonObject().apply {
                firstName?.let {  addProperty("first", it) }
                lastName?.let { addProperty("last", it) }
            }

            add("name", name)
            addProperty("password", password)
            addProperty("email", email)

            gender?.let {
                if (it.isNotEmpty()) {
                    addProperty("gender", gender)
                }
            }

            mobile?.let {
                if (it.isNotEmpty()) {
                    addProperty("mobile", mobile)
                }
            }

            dob?.let {
                try {
                    val dobStr  = cortexParser.stringFromDate(
                        dob,
                        DateParseFormat.YYYY_MM_DD
                    )
                    addProperty("dob", dobStr)
                }
                catch (e: ParseException) {
                    Log.e(TAG, "Unexpected exception while parsing DOB to string:", e)
                }
            }

            role?.let {
                addProperty("role", it)
            }

            token?.let {
                addProperty("token", token)
            }

            val locationMap = JsonObject().apply {
                addProperty("locationName", Build.MODEL)
                addProperty("singleUse", false)
            }

            add("location", locationMap)

            // Set the token from cortex client as token
            val cortexClientToken = cortexClient.invitationToken

            // The client's invitation token overrides any token from the form and is cleared after
            // use, so it is sent with one registration only.
            if (!cortexClientToken.isNullOrEmpty()) {
                addProperty("token", cortexClient.invitationToken)
                cortexClient.invitationToken = null
            }

            thumbImage?.let {
                // The same file name is used after login to find the upload slot on the new user's
                // image, so both places must agree.
                val img = JsonObject().apply { addProperty("content", "image.jpg") }
                add("image", img)
            }

            // Add custom account fields into account map
            customAccountFields?.let { map ->
                val gson = GsonBuilder().serializeNulls().create()
                // serializeNulls keeps custom fields with null values as JSON nulls instead of
                // dropping them from the account.
                map.forEach { (key, value) ->
                    add(key, gson.toJsonTree(value))
                }
            }
        }

        val registration = JsonObject().apply {
            add("account", account)
            addProperty("c_public_user", publicUserId.stringRepresentation())
            taskId?.let { addProperty("c_task", it) }
        }

        val path = cortexUtils.routeFromComponents("routes", "research_register")

        // Throws if the client returns null instead of a result.
        val regPost = cortexClient.post(path, null, registration)!!

        return when (regPost) {
            is CortexResult.Error -> {
                AxonResult.Error(regPost.fault)
            }
            is CortexResult.Success -> {

                // need to do some soft parsing of the okhttp response
                try {
                    val responseJson = axonUtils.getJSonObjectFromResponseBody(regPost.data)
                    // A JSON null c_group means no group, as in AccountDelegateImpl.
                    val group = responseJson?.getAsJsonObject("data")
                        ?.get("c_group")?.takeIf { it.isJsonObject }?.asJsonObject

                    group?.let {
                        sessionInfo.currentGroupId = it.get("_id").asString
                    }

                   // Login happens only after registration succeeded and the response body parsed;
                   // a parse failure returns its fault without logging in.
                   val result = accountDelegate.logIn(email, password, null)
                   when (result) {
                        is AxonResult.Success -> {
                            // The thumbnail is uploaded only when a bitmap was given and the new
                            // user's image property has an upload slot named image.jpg. The bitmap
                            // is sent as JPEG at quality 90 and also cached locally; the upload's
                            // result does not change the returned success.
                            cortexClient.currentUser?.image?.let { imageFacet ->
                                if (thumbImage != null) {
                                    imageFacet.getUploadForFile("image.jpg")?.let { upload ->
                                        val baos = ByteArrayOutputStream()
                                        thumbImage.compress(Bitmap.CompressFormat.JPEG, 90, baos)
                                        val imageBytes = baos.toByteArray()
                                        cortexClient.uploadData(imageBytes, upload)
                                        cortexClient.currentUser?.image?.getFacet(upload.name)?.cacheImage(
                                            thumbImage,
                                            Bitmap.CompressFormat.JPEG
                                        )
                                    }
                                }
                            }
                            AxonResult.Success(result.data)
                        }
                        is AxonResult.Error -> {
                            AxonResult.Error(
                                    LocalFault.createLocalFault(
                                    "kInternalLoginFail",
                                    result.fault?.message,
                                    result.fault?.path
                                ).apply {
                                    addSubFault(result.fault)
                                }
                            )
                        }
                    }

                }
                catch (e: JsonParseException) {
                    // Raised while reading the registration response body; the account may already
                    // exist on the server at this point.
                    AxonResult.Error(e.fault)
                }
            }
        }
    }

    /**
     * Posts the response content to the create_task_response route. The returned record id is
     * saved at once, and the step responses yield the file uploads. Success needs both the id and
     * a c_step_responses data array; otherwise it fails with FAULT_PARSE_ERROR and the phase stays
     * ResponseCreation, so a retry posts the content again.
     */
    suspend fun uploadContent(pendingResponse: PendingResponse) {

        // check if job is cancelled and return if so.
        if (!uploaderJob.isActive) {
            notifyJobCancellation(pendingResponse, null)
            return
        }

        Log.d(TAG, "Pending Response > Send Content $pendingResponse")

        // send the response content.
        val route = cortexUtils.routeFromComponents("routes", "create_task_response")
        val result = cortexClient.post(route, null, pendingResponse.getContent())

        if (result is CortexResult.Error) {
            setFailedPendingResponse(pendingResponse, result.fault)
        } else if (result is CortexResult.Success) {

            // Example: a reply with an _id and c_step_responses.data holding one file step gives
            // one upload and the FileUploads phase; with no file steps the phase becomes Completed
            // directly, without the MarkComplete update.
            val parsedResp = cortexParser.parseOkHttpResponse(result.data)
            val taskResponseId = parsedResp?.get("_id")?.asString
            taskResponseId?.let {
                pendingResponse.taskResponseId = it
                pendingResponseDelegate.save(pendingResponse)
            }

            // check to see if this requires file uploads
            var createRecordSuccess = false

            if (parsedResp != null) {
                val stepResponsesKey = "c_step_responses"
                if (parsedResp.has(stepResponsesKey)) {
                    val stepResponsesObject = parsedResp.getAsJsonObject(stepResponsesKey)
                    val stepResponses = stepResponsesObject.getAsJsonArray("data")

                    if (stepResponses != null) {
                        val fileUploads = getFileUploadsByStep(stepResponses)

                        // Uploads are copied in HashMap iteration order, not in step order.
                        val mFileUploads: MutableList<FileUpload> = ArrayList()
                        if (fileUploads.isNotEmpty()) {
                            val i: Iterator<Map.Entry<String, FileUpload>> = fileUploads.entries.iterator()
                            while (i.hasNext()) {
                                val (_, value) = i.next()
                                mFileUploads.add(value)
                            }
                        }

                        pendingResponse.setFileUploads(mFileUploads)
                        pendingResponseDelegate.save(pendingResponse)

                        createRecordSuccess = taskResponseId != null

                    }
                }
            }

            if (createRecordSuccess) {
                // continue to file uploads if they exist, then completion.
                pendingResponse.uploadPhase = if (pendingResponse.hasPendingFileUploads()) {
                    PendingResponse.UploadPhase.FileUploads
                } else {
                    PendingResponse.UploadPhase.Completed
                }
                uploadPendingResponse(pendingResponse)
            } else {
                val fault =
                    axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR")
                setFailedPendingResponse(pendingResponse, fault)
            }

        }
    }

    /**
     * getFileUploads() must be set by uploadContent beforehand; the !! throws otherwise.
     */
    suspend fun uploadFiles(pendingResponse: PendingResponse) {
        if (!uploaderJob.isActive) {
            notifyJobCancellation(pendingResponse,null)
            return
        }

        Log.d(TAG, "Pending Response > Send File Uploads $pendingResponse")
        val imagesToUploadCount = pendingResponse.getFileUploads()!!.size
        val uploadSuccess: MutableList<FileUpload> = ArrayList()
        val uploadFail: MutableList<FileUpload> = ArrayList()
        val fileUploads = pendingResponse.getFileUploads()!!
        // Iterates a copy of fileUploads. The total is fixed before the loop, and each file that
        // gets an upload result counts as either a success or a failure. The phase changes only
        // when the two counts reach the total. A file with no local data fails the response and
        // ends the loop.
        var error: Fault? = null
        fileUploads.toTypedArray().forEach { fileUpload ->

            Log.d(TAG, "Uploading File " + fileUpload.fileName)

            notifyUploadingTaskResponse(pendingResponse)

            // The return leaves uploadFiles entirely, since forEach is inline, so files after this
            // one are not attempted in this pass.
            val fileData =
                pendingResponse.getFile(axonUtils, fileUpload.fileName)
                    ?: run {
                        setFailedPendingResponse(pendingResponse, axonUtils.createLegacyAxonFault("FAULT_UPLOAD_FAILED"))
                        return
                    }

            val result = cortexClient.uploadData(fileData, fileUpload)
            if (result is CortexResult.Success) {
                notifyUploadingTaskResponse(pendingResponse)
                val success = result.data

                if (success) {
                    uploadSuccess.add(fileUpload)

                    // Keep a local copy of uploaded PDF documents.
                    fileUpload.fileName.let { fileName ->
                        if (MimeTypeMap.getFileExtensionFromUrl(fileName)
                                .equals("pdf", ignoreCase = true)
                        ) {
                            saveUploadedConsentPdfAndGetPath(fileName, fileData)
                        }
                    }
                    // The response is saved after each successful file so its stored state
                    // reflects the uploads done so far.
                    pendingResponseDelegate.save(pendingResponse)
                } else {
                    uploadFail.add(fileUpload)
                }
            } else if (result is CortexResult.Error) {
                error = result.fault
                uploadFail.add(fileUpload)
            }
            Log.d(
                TAG,
                "Uploading File " + fileUpload.fileName + " fault? " + error?.code + " "
            )
            // The latest fault from any file is checked. Example: two files, where the first fails
            // with a 500 fault and the second succeeds. The counts reach 1 + 1 = 2 and uploadFail
            // is not empty, and error still holds the 500 fault, so the response fails.
            if (uploadSuccess.size + uploadFail.size == imagesToUploadCount) {
                if (uploadFail.isEmpty()) {
                    // all uploads are successful, go to completion.
                    pendingResponse.uploadPhase = PendingResponse.UploadPhase.MarkComplete
                    uploadPendingResponse(pendingResponse)
                } else {
                    if (error != null) {
                        // The fault code is compared as the string "403". That fault sends the
                        // response back to ResponseCreation so the record and its upload slots are
                        // created again; any other fault fails the response.
                        if (error?.code == 403.toString()) {
                            // Convert to create task response phase.
                            pendingResponse.uploadPhase =
                                PendingResponse.UploadPhase.ResponseCreation
                            uploadPendingResponse(pendingResponse)
                        } else {
                            setFailedPendingResponse(pendingResponse, error)
                        }
                    } else {
                        // Failures that carry no fault, where the upload returned false, also go
                        // back to ResponseCreation.
                        pendingResponse.uploadPhase =
                            PendingResponse.UploadPhase.ResponseCreation

                        uploadPendingResponse(pendingResponse)
                    }
                }
            }


            // Checked after each file, so cancellation stops the remaining uploads; when the last
            // file already advanced the phase, the nested chain has finished before this check.
            if (!uploaderJob.isActive) {
                notifyJobCancellation(pendingResponse,error)
                return
            }

        }
    }

    /**
     * Emits Uploading, records the response as in flight unless already listed, and saves it so
     * its current phase survives a restart, then runs the handler for that phase. Any phase not
     * listed falls into the empty branch, leaving the response in the in-flight list with nothing
     * running.
     */
    suspend fun uploadPendingResponse(pendingResponse: PendingResponse) {



        Log.d(TAG, "Starting to upload pending response: " + pendingResponse.uploadPhase)

        notifyUploadingTaskResponse(pendingResponse)

        if (!uploadingResponses.contains(pendingResponse)) {
            uploadingResponses.add(pendingResponse)
        }

        pendingResponseDelegate.save(pendingResponse)

        when (pendingResponse.uploadPhase) {
            PendingResponse.UploadPhase.ResponseCreation -> {
                uploadContent(pendingResponse)
            }
            PendingResponse.UploadPhase.Completed -> {
                onTaskUploadCompleted(pendingResponse)
            }
            PendingResponse.UploadPhase.FileUploads -> {
                uploadFiles(pendingResponse)
            }
            PendingResponse.UploadPhase.MarkComplete -> {
                setCompletedPendingResponse(pendingResponse)
            }
            else -> {
            }
        }
    }

    suspend fun uploadPendingResponses() {
        Log.d(TAG, "Uploading pending responses. Job is active: " + uploaderJob.isActive)

        // The store is read once, so responses added during this loop are handled by a later pass,
        // such as the one onTaskUploadCompleted starts.
        val responseSet = pendingResponseDelegate.loadPendingResponses()

        Log.d(TAG, "Number of pending uploads : " + responseSet.size)
        for (pr in responseSet) {
            // Responses run one at a time, each awaited to its end. A cancelled job stops new ones
            // from starting, and responses already in flight or already finished by a nested pass
            // (onTaskUploadCompleted starts one) are skipped.
            if(uploaderJob.isActive && !uploadingResponses.contains(pr) && pendingResponseDelegate.contains(pr.taskResultId)){
                uploadPendingResponse(pr)
            }
        }
    }
}
