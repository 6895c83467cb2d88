package com.lorvirix.axon.managers.response

import android.content.Context
import android.net.Uri
import android.util.Log
import android.webkit.MimeTypeMap
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonObjectFactory
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.FormSectionStep
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.storage.response.PendingResponseDataSource
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.DateParseFormat
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.model.primitives.Reference
import java.text.ParseException
import java.util.UUID

class PendingResponseDelegate(
    private val context: Context,
    private val axonSessionInfo: AxonSessionInfo,
    private val cortexSessionInfo: SessionInfo,
    private val pendingResponseDataSource: PendingResponseDataSource,
    private val objectsFactory: AxonObjectFactory,
    private val responseConverter: ResponseConverter,
    private val cortexParser: CortexParser,
    private val cortexUtils: CortexUtils,
    private val axonUtils: AxonUtils2
) {

    /**
     * This flag is written while step responses are built and read by
     * getStepsResultsAsJsonResponse. It is shared across calls, so it must be reset before each
     * build.
     */
    private var taskCompletionSucceeded: Boolean = false

    /**
     * @return a Map of Field Names (as identified in Step Mappings) to their value
     */
    private fun fieldNamesToValues(
        idsToMap: Map<String, ObjectInstance>,
        flatResults: ArrayList<StepResponse<*>>
    ): MutableMap<String, String> {
        val fieldNamesToValues = HashMap<String, String>()
        for (result in flatResults) {
            // Only steps listed in idsToMap contribute. When two steps map to the same property,
            // the later result overwrites the earlier one. Only
            // InstanceObjectTypeNotFoundException is caught here; any other failure propagates.
            if (idsToMap[result.identifier] != null) {
                try {
                    val resultAsJson = responseConverter.stepResponseToJson(result)
                    val value =
                        resultAsJson.get("c_value")
                    if (value != null) {
                        val mappedField: String =
                            result.step.mappedToProperty
                        fieldNamesToValues[mappedField] = value.asString
                    }
                } catch (e: InstanceObjectTypeNotFoundException) {
                    Log.e(TAG, "Unexpected exception while parsing step:", e)
                }
            }
        }

        return fieldNamesToValues
    }

    /**
     * Flatten Survey results, extracting them from their step for easy conversions. A consent step
     * result will be returned as is.
     */
    private fun flattenTaskResults(results: Collection<*>): ArrayList<StepResponse<*>> {
        val flatResults = ArrayList<StepResponse<*>>()
        for (value in results) {
            // A step whose response is a list, such as a form step, is replaced by its nested step
            // responses. A form with two answered items yields those two entries rather than the
            // form. If nothing nested survives, the step itself is kept, and entries that are not
            // StepResponse or have a null response are dropped.
            if (value is StepResponse<*> && value.response is List<*>) {
                val flattenedStepResult = flattenTaskResults(value.response as List<*>)
                if (flattenedStepResult.isEmpty()) {
                    flatResults.add(value)
                } else {
                    flatResults.addAll(flattenedStepResult)
                }
            } else if (value is StepResponse<*> && value.response != null) {
                flatResults.add(value)
            }
        }

        return flatResults
    }

    private fun getAccountStepResponseInfoValues(
        studyId: String,
        taskId: ObjectId
    ): MutableMap<String, String> {
        // Each key is only added when its value is present and non-empty, so an anonymous session
        // may yield just c_public_user, c_task and c_study.
        return HashMap<String, String>().apply {
            cortexSessionInfo.currentUser?.id?.stringRepresentation()?.let {
                put(
                    "c_account",
                    it
                )
            }
            if (!axonSessionInfo.publicUserToken.isNullOrEmpty()) {
                put(
                    "c_public_user",
                    axonSessionInfo.publicUserToken!!
                )
            }
            if (taskId.stringRepresentation()
                    .isNotEmpty()
            ) put(
                "c_task",
                taskId.stringRepresentation()
            )
            if (!axonSessionInfo.currentGroupId.isNullOrEmpty()) put(
                "c_group",
                axonSessionInfo.currentGroupId!!
            )
            if (studyId.isNotEmpty()) put("c_study", studyId)
        }
    }

    private fun getConsentResultsAsJsonResponse(stepResult: StepResponse<*>): JsonObject {
        val obj = JsonObject()

        obj.addProperty("c_step", stepResult.identifier)
        obj.addProperty("type", "c_consent_review")
        // The response must be a non-null Boolean, otherwise this cast throws.
        obj.addProperty("c_value", stepResult.response as Boolean)

        stepResult.startDate?.let {
            try {
                obj.addProperty(
                    "c_start_date",
                    cortexParser.stringFromDate(it, DateParseFormat.Long2)
                )
            } catch (e: ParseException) {
                // A start date that cannot be formatted is simply left out of the object, and
                // building continues.
                axonUtils.assertDebugMode("Start date cannot be parsed for the consent Step.")
            }
        }

        stepResult.endDate?.let {
            try {
                obj.addProperty(
                    "c_end_date",
                    cortexParser.stringFromDate(it, DateParseFormat.Long2)
                )
            } catch (e: ParseException) {
                axonUtils.assertDebugMode("End date cannot be parsed for the consent Step.")
            }
        }

        return obj
    }

    /**
     * @return a List of all the {@link Step} objects within {@param task} that are mapped to a
     * report field
     */
    private fun getMappedAccountIdsToSteps(task: Task): Map<String, ObjectInstance> {
        // Insertion order follows task.steps, and entries are keyed by step id, so a repeated id
        // keeps one entry. Steps whose reference is not expanded are skipped.
        val mappedStepsSources = linkedMapOf<String, ObjectInstance>()
        for (stepReference in task.steps) {
            val step = stepReference.expandedObjectReference
            val accountMap =
                step?.customProperties?.get("c_account_map")
            if (accountMap?.value != null) {
                val id = step.id.stringRepresentation()
                mappedStepsSources[id] = step
            }
        }
        return mappedStepsSources
    }

    /**
     * Extract the result of each step.
     * When a file is captured and its path must be replaced with random file name,
     * the map {@param resourcePathByFileName} will be filled correspondingly
     *
     * @param extraStepInfo a map whose keys are property names (ex, 'c_account' or
     * 'c_study') and values are the values for the each property.
     * Those values will be passed to each step to be filled as a part of each step's response
     *
     * @return a JsonArray of the result of each step
     */
    private fun getStepResponsesAsJsonArray(
        steps: List<Reference>,
        taskResponse: TaskResponse,
        extraStepInfo: Map<String, String>,
        resourcePathByFileName: MutableMap<String, String>
    ): JsonArray {
        val stepsResults = JsonArray()
        for (stepReference in steps) {
            // Steps the factory cannot build are logged and skipped, and the rest of the task
            // still gets responses.
            val step: Step = try {
                objectsFactory.createStep(stepReference.expandedObjectReference)
            } catch (e: InstanceObjectTypeNotFoundException) {
                Log.e(TAG, "Unexpected exception while parsing step object:", e)
                continue
            }

            // Disabled steps, form containers and any step whose id contains "Confirm"
            // (case-sensitive) produce no entry. Form items are still handled, through their
            // parent's response.
            if (step.isDisabled || step is FormStep || step is FormSectionStep || step.id.stringRepresentation()
                    .contains("Confirm")
            ) continue

            val result = JsonObject()

            result.addProperty(
                "c_step",
                step.id.stringRepresentation()
            )
            result.addProperty("type", step.responseType)

            // A form item's answer sits inside its parent form step's list response and is found
            // there by step id. A step with no response at all is dropped, and it is not marked as
            // skipped.
            val stepResult = if (step.isFormItem) {
                val formStepResponse = taskResponse.getStepResponse(step.parentStep.id.stringRepresentation()).second
                formStepResponse?.response?.let {
                    val formStepResults = it as List<*>
                    formStepResults.find {
                        response -> (response as StepResponse<*>).identifier == step.id.stringRepresentation() } as StepResponse<*>?
                }
            } else {
                taskResponse.getStepResponse(step.id.stringRepresentation()).second
            } ?: continue

            // Gson's add replaces existing members, so converter keys of the same name override
            // the c_step and type set above.
            responseConverter.stepResponseToJson(stepResult).entrySet().forEach {
                result.add(it.key, it.value)
            }

            stepResult.startDate?.let {
                try {
                    result.addProperty(
                        "c_start_date",
                        cortexParser.stringFromDate(it, DateParseFormat.Long2)
                    )
                } catch (e: ParseException) {
                    axonUtils.assertDebugMode("Start date cannot be parsed")
                }
            }

            stepResult.endDate?.let {
                try {
                    result.addProperty(
                        "c_end_date",
                        cortexParser.stringFromDate(it, DateParseFormat.Long2)
                    )
                } catch (e: ParseException) {
                    axonUtils.assertDebugMode("End date cannot be parsed")
                }
            }

            // replace local file paths with random file names,
            // and record them for upload
            val valueElement = result.get("c_value")
            // With no c_value, a step that never got a start date is dropped from the array. One
            // that has a start date was shown but not answered, so it is kept and marked
            // c_skipped.
            if (valueElement == null) {
                if (stepResult.startDate == null) {
                    // Skip this step
                    continue
                } else {
                    // User skipped this step
                    result.addProperty("c_skipped", true)
                }
            } else if ((step.type == StepType.ImageCapture || step.responseType == "c_image_capture") && valueElement != null) {
                // The local URI is swapped for {"content": "<uuid>.<ext>"}, and the random name is
                // mapped back to the URI for the later upload. A URI ending in ".jpg" gives the
                // extension "jpg" and the MIME type "image/jpeg". If the URI has no extension
                // MimeTypeMap knows, the type is asked from the content resolver, and failing that
                // the URI's own extension (if any) is kept.
                val removeValue = result.remove("c_value")
                val fileUri = removeValue.asString
                val fileExtension = MimeTypeMap.getFileExtensionFromUrl(fileUri)
                val mimeType =
                    fileExtension?.let { MimeTypeMap.getSingleton().getMimeTypeFromExtension(it) }
                        ?: context.contentResolver.getType(Uri.parse(fileUri))
                val extension = mimeType?.let { cortexUtils.fileExtensionForMime(it) } ?: fileExtension
                val randomFileName = if (extension.isNullOrEmpty()) {
                    "${UUID.randomUUID()}"
                } else {
                    "${UUID.randomUUID()}.$extension"
                }
                val valueObject = JsonObject().apply {
                    addProperty("content", randomFileName)
                }

                result.add("c_value", valueObject)
                resourcePathByFileName[randomFileName] = fileUri
            }

            // Extra info is written after the converter output, so it overrides any step keys with
            // the same name.
            extraStepInfo.entries.forEach {
                result.addProperty(it.key, it.value)
            }

            // The flag is overwritten per matching step, so the last CompletionStep or
            // ConsentReviewStep in step order decides it. A ConsentReviewStep needs a boolean
            // c_value here.
            if (step is CompletionStep) {
                taskCompletionSucceeded = step.success
            } else if (step is ConsentReviewStep) {
                taskCompletionSucceeded = result.get("c_value").asBoolean
            }

            stepsResults.add(result)
        }

        return stepsResults
    }

    /**
     * Extract the result of each step.
     * When a file is captured and its path must be replaced with random file name,
     * the map {@param resourcePathByFileName} will be filled correspondingly
     *
     * @param extraStepInfo a map whose keys are property names (ex, 'c_account' or
     * 'c_study') and values are the values for the each property.
     * Those values will be passed to each step to be filled as a part of each step's response
     *
     * @return a JsonObject whose key 'c_step_responses' holds the result of
     * {@method getStepResponsesAsJsonArray}, together with the completion flag and the extra step info
     */
    private fun getStepsResultsAsJsonResponse(
        task: Task,
        taskResponse: TaskResponse,
        extraStepInfo: Map<String, String>,
        resourcePathByFileName: HashMap<String, String>
    ): JsonObject {
        // The reset is needed because the flag keeps its value from the previous task. With no
        // completion step the task counts as a success, as in createSurveyResponse.
        taskCompletionSucceeded = true
        val mainResultObj = JsonObject()
        val steps = task.steps
        mainResultObj.add(
            "c_step_responses",
            getStepResponsesAsJsonArray(steps, taskResponse, extraStepInfo, resourcePathByFileName)
        )
        // This is a temporary key; createPendingResponse removes it and stores it as the completed
        // flag.
        mainResultObj.addProperty(TASK_COMPLETED_TAG, taskCompletionSucceeded)

        extraStepInfo.entries.forEach {
            mainResultObj.addProperty(it.key, it.value)
        }

        return mainResultObj
    }

    /**
     * Checks if pending response with the given ID exists in local storage
     *
     * @param taskResultId
     * @return boolean value of pending response existence
     */
    suspend fun contains(taskResultId: String): Boolean {
        return pendingResponseDataSource.contains(taskResultId)
    }

//--------------------------------------------------------------------------------------
//region Create Pending Response
//--------------------------------------------------------------------------------------

    fun createAuthResponse(task: Task, taskResponse: TaskResponse): Map<String, String> {
        val mappedAccountIdsToSteps = getMappedAccountIdsToSteps(task)
        val taskResults = taskResponse.stepsAndResults.values
        val flatResults = flattenTaskResults(taskResults)
        // These puts come after the mapped fields, so c_task and invitationToken win over
        // step-mapped fields of the same name.
        return fieldNamesToValues(mappedAccountIdsToSteps, flatResults).apply {
            put(
                "c_task",
                task.id.stringRepresentation()
            )
            axonSessionInfo.invitationToken?.let { put("invitationToken", it) }
        }
    }

    /**
    * This method iterates through task results and returns a pending response if the user
    * completed the consent review step.
    *
    * @param task The consent task
    * @param taskResponse to extract the user's consent decision from it.
    * @param extraStepInfo this is required to set the public user token to each step independently.
    * @return a pending response or null if there is no consent review step result.
    */
    suspend fun createConsentResponse(
        task: Task, taskResponse: TaskResponse, extraStepInfo: Map<String, String>
    ): PendingResponse? {
        Log.d(TAG, "Creating consent response ...")

        var pendingResponse: PendingResponse? = null

        // Step through the steps and get the consent review step.
        val taskResults = taskResponse.stepsAndResults.values
        val flattenedResults = flattenTaskResults(taskResults)
        // Only the first consent review result is used, including one nested inside a form.
        val consentReviewStepResultOption = flattenedResults.firstOrNull { it.step is ConsentReviewStep }

        consentReviewStepResultOption?.let { consentReviewStepResult ->
            // Parse the result of the consent review step.
            val consentReviewStepResultObj = getConsentResultsAsJsonResponse(consentReviewStepResult)

            // Add additional values
            extraStepInfo.entries.forEach {
                consentReviewStepResultObj.addProperty(it.key, it.value)
            }

            // Get the consent decision.
            val consentVal = consentReviewStepResultObj.get("c_value").asBoolean

            val resourcePathByFileName = HashMap<String, String>()

            // On consent, a PDF named "<taskId>_<millis>.pdf" is attached and its local path is
            // recorded for upload. Because the map is then non-empty, createPendingResponse skips
            // its c_completed and c_success block.
            if (consentVal) {
                val filePath = axonUtils.getConsentPDFPath(context, task.id.stringRepresentation())
                val fileName = "${task.id.stringRepresentation()}_${System.currentTimeMillis()}.pdf"
                val consentValObj = JsonObject().apply { addProperty("content", fileName) }
                consentReviewStepResultObj.add("c_file", consentValObj)
                resourcePathByFileName[fileName] = filePath
            }

            // The consent review step is already handled by
            // getConsentResultsAsJsonResponse(consentReviewStepResult),
            // therefore it is left out of the list of Steps below.
            val list = ArrayList<Reference>()
            // The consent review step is excluded by id here and appended at the end, so it is
            // always the last element of c_step_responses.
            for (step in task.steps) {
                if (step.id.stringRepresentation() != consentReviewStepResult.identifier)
                    list.add(step)
            }

            val stepResponsesArray = getStepResponsesAsJsonArray(list, taskResponse, extraStepInfo, resourcePathByFileName)
            stepResponsesArray.add(consentReviewStepResultObj)

            val taskResponseObj = JsonObject().apply {
                add("c_step_responses", stepResponsesArray)
                // The completed flag for consent comes from the decision itself, not from
                // taskCompletionSucceeded.
                addProperty(TASK_COMPLETED_TAG, consentVal)
                extraStepInfo.entries.forEach { addProperty(it.key, it.value) }
            }

            pendingResponse = createPendingResponse(task, taskResponse, taskResponseObj, resourcePathByFileName)
        }

        return pendingResponse
    }

    /**
     * Creates a pending response and adds it to local storage
     *
     * @return the created pending response, or the one already stored for the task response
     */
    suspend fun createPendingResponse(studyId: String, task: Task, taskResponse: TaskResponse
    ): PendingResponse? {
        val taskId = task.id
        val extraStepInfo = getAccountStepResponseInfoValues(studyId, taskId)
        return when (task) {
            is ConsentTask ->  createConsentResponse(task, taskResponse, extraStepInfo)
            else -> createSurveyResponse(task, taskResponse, extraStepInfo)
        }

    }

    /**
     * @return a {@link PendingResponse} that holds the response for the given {@link Task}
     * and {@link TaskResponse}. If a result already exists for the given
     * parameters, that result is returned. If not, a new one is created and stored in local storage
     */
    suspend fun createSurveyResponse(
        task: Task, taskResponse: TaskResponse, extraStepInfo: Map<String, String>
    ): PendingResponse? {
        Log.d(TAG, "createSurveyResponse()")

        val resourcePathByFileName = HashMap<String, String>()
        val surveyResult = getStepsResultsAsJsonResponse(
            task,
            taskResponse,
            extraStepInfo,
            resourcePathByFileName
        )

        val stepsAndResults = taskResponse.stepsAndResults
        // The first step of type Completion supplies the outcome, and its response must be a
        // Boolean. With no completion step the task counts as a success.
        val completionStepResult = stepsAndResults.filterKeys { it?.type == StepType.Completion }.values.firstOrNull()
        val isSuccess = completionStepResult?.let { it.response as Boolean } ?: true

        surveyResult.addProperty("c_success", isSuccess)
        Log.d(TAG, "isSuccess: $isSuccess")

        return createPendingResponse(task, taskResponse, surveyResult, resourcePathByFileName)
    }
    //endregion

    /**
     * Delete a response
     *
     * @param pendingResponse the response to remove
     */
    suspend fun delete(pendingResponse: PendingResponse) {
        pendingResponseDataSource.delete(pendingResponse)
    }

    /**
     * @return a List of {@link PendingResponse} that are stored in local storage
     */
    suspend fun loadPendingResponses(): List<PendingResponse> {
        return pendingResponseDataSource.getAll()
    }

    suspend fun save(pendingResponse: PendingResponse) {
        pendingResponseDataSource.save(pendingResponse)
    }

    /**
     * @return a {@link PendingResponse} that holds the response for the given {@link Task}
     * and {@link TaskResponse}. If a result already exists for the given
     * parameters, that result is returned. If not, a new one is created and stored in local storage
     */
    suspend fun createPendingResponse(
        task: Task, taskResponse: TaskResponse, stepsResults: JsonObject,
        resourcePathByFileName: Map<String, String>
    ): PendingResponse? {

        val taskResultId = taskResponse.identifier
        // A response already stored under taskResponse.identifier is returned unchanged, so
        // repeated calls for the same task response never create a second entry or a new
        // transaction id.
        var pendingResponse = pendingResponseDataSource.getById(taskResultId)

        val taskId = task.id.stringRepresentation()
        if (pendingResponse != null) {
            return pendingResponse
        }

        // stepsResults must carry TASK_COMPLETED_TAG as a boolean; both builders add it, and
        // removing it here keeps the temporary flag out of the stored JSON.
        val completed = stepsResults.remove(TASK_COMPLETED_TAG).asBoolean
        // The same UUID becomes c_uuid in the JSON and the transaction id of the PendingResponse.
        val transactionId = UUID.randomUUID()

        Log.d(TAG, "Creating pending response, taskId: $taskId, uuid: $transactionId")

        stepsResults.addProperty(
            "c_uuid",
            transactionId.toString()
        )//make sure the uuid is set in the task response

        taskResponse.startDate?.let {
            try {
                stepsResults.addProperty(
                    "c_start", cortexParser.stringFromDate(it, DateParseFormat.Long2)
                )
            } catch (e: ParseException) {
                axonUtils.assertDebugMode("Task Start date cannot be parsed")
            }
        }

        taskResponse.endDate?.let {
            try {
                stepsResults.addProperty(
                    "c_end",
                    cortexParser.stringFromDate(it, DateParseFormat.Long2)
                )
            } catch (e: ParseException) {
                axonUtils.assertDebugMode("Task End date cannot be parsed")
            }
        }

        // c_completed and c_success are only added when there are no files to upload. An image
        // capture or a signed consent PDF leaves this map non-empty, so those keys are left out of
        // such responses.
        if (resourcePathByFileName.isEmpty()) {
            stepsResults.addProperty("c_completed", true)

            // Derive the success flag from the consent review step results
            val stepsAndResults = taskResponse.stepsAndResults

            val consentStepResults = stepsAndResults.filterKeys { it is ConsentReviewStep }
            var didConsent = true

            // Each pass overwrites didConsent, so only the last consent review step's response
            // decides it. A response that is null or not exactly true counts as false, and with no
            // consent review steps it stays true.
            for (stepResponse in consentStepResults.values) {
                didConsent = stepResponse?.response == true
            }

            // createSurveyResponse sets c_success beforehand, so this default only fills it in
            // when no caller has.
            if (!stepsResults.has("c_success")) {
                stepsResults.addProperty("c_success", didConsent)
            }

        }

        // The stored payload nests all step results under c_task_response.
        val taskResponseObj = JsonObject().apply {
            add("c_task_response", stepsResults)
        }

        val phase = PendingResponse.UploadPhase.ResponseCreation

        val type: TaskType = task.type

        pendingResponse = PendingResponse(
            phase,
            transactionId,
            taskId,
            type,
            taskResultId,
            null,
            taskResponseObj,
            resourcePathByFileName,
            null,
            completed
        )

        // The response is persisted before it is returned, so a later call with the same
        // identifier finds it at the top of this method.
        pendingResponseDataSource.save(pendingResponse)

        Log.d(TAG, "New Pending response created and saved")

        return pendingResponse
    }

    companion object{
        const val TAG = "PendingResponseDelegate"

        const val TASK_COMPLETED_TAG = "completed"
    }
}
