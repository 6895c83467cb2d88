/*
 * Every navigation request resolves a step through the coordinator and ends in moveTo. moveTo
 * loads or creates that step's response and then fires showStepEvent. When no step is left,
 * completeTask builds the task response, stores it on the shared holder and on the uploader, and
 * fires taskCompleted with true. The UI does not move between steps itself: it observes the
 * LiveData fields below. The first moveTo reads whatever responses the coordinator holds at that
 * moment. Restored answers reach the first step only if initWithTaskResponse runs before
 * showCurrentStep.
 */
package com.lorvirix.axon.ui.taskrunner

import android.content.Context
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvirix.axon.R
import com.lorvirix.axon.cs.CSTaskHelper
import com.lorvirix.axon.cs.PatientDataRepository
import com.lorvirix.axon.managers.response.ResponseUploader
import com.lorvirix.axon.managers.taskrunner.ConsentReviewStepResponse
import com.lorvirix.axon.managers.taskrunner.FormStepResponse
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.TaskExecutionCoordinator
import com.lorvirix.axon.managers.taskrunner.TaskResponse
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.ui.base.SingleLiveEvent
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.utils.LocalizationUtils

/**
 * Shared by the task runner activity and every step fragment: it runs the task held by
 * [SharedTaskHolder] step by step through the core's [TaskExecutionCoordinator].
 */
class TaskRunnerViewModel(
    private val context: Context,
    private val sharedTaskHolder: SharedTaskHolder,
    private val taskExecutionCoordinator: TaskExecutionCoordinator,
    private val responseUploader: ResponseUploader,
    private val localizationUtils: LocalizationUtils,
    private val consentPdfFilePrinter: ConsentPdfFilePrinter,
    private val patientDataRepository: PatientDataRepository
) : ViewModel() {

    companion object {
        const val TAG = "TaskRunnerViewModel"
    }

    val showStepEvent = SingleLiveEvent<Step>()
    val taskCompleted = SingleLiveEvent<Boolean>()
    val hideMenuItemCancel = MutableLiveData<Boolean>()
    val showCancelEditDialog = SingleLiveEvent<Unit>()
    val showSaveEditDialog = SingleLiveEvent<Unit>()
    val showSkipEditDialog = SingleLiveEvent<Unit>()
    /**
     * This is a MutableLiveData, so a fragment that subscribes again receives the last submit bar
     * setup.
     */
    val changeSubmitBarActionsEvent = MutableLiveData<SubmitBarButtonsEvent>()
    /**
     * Set to true on every moveTo.
     */
    val currentStepResponseCompleted = MutableLiveData<Boolean>()

    /** Id of the step whose answer failed validation, for forms and their child fragments. */
    val stepValidationResult = SingleLiveEvent<String>()
    val resetErrorFields = SingleLiveEvent<Unit>()

    /**
     * Null means no step has been shown yet. showCurrentStep uses that to start at the first step.
     */
    var currentStep: Step? = null
        private set
    var currentStepResponse: StepResponse<*>? = null
        private set
    /**
     * Cleared when a step is skipped or an edit is cancelled.
     */
    var stepResponseBeforeEdit: StepResponse<*>? = null
    /**
     * Reading this before setTaskTheme throws UninitializedPropertyAccessException.
     */
    lateinit var taskTheme: TaskTheme
        private set

    // The step last handed to the activity, so a resume does not navigate to it again.
    private var shownStep: Step? = null

    /**
     * The task is read once, at construction. taskTitle and taskType are snapshots of it, and both
     * are null when the holder has no task.
     */
    private val task = sharedTaskHolder.task

    val taskTitle: String? = task?.name
    val taskType: TaskType? = task?.type

    /**
     * Null when patient data has no value at construction. It is never recomputed afterwards.
     */
    internal val csTaskHelper: CSTaskHelper? = patientDataRepository.patientData.value?.let {
        CSTaskHelper(it, taskExecutionCoordinator.taskExecutionContext, context)
    }

    val isEditing: Boolean
        get() = taskExecutionCoordinator.isEditing

    val responsesForReviewStep: List<StepResponse<*>>
        get() = taskExecutionCoordinator.getResponsesForReviewStep()

    /**
     * Prefers the current step's response when that is a consent review response. Otherwise it
     * looks up the response of the branch manager's consent review step, which must already exist,
     * since the non-null cast fails on null.
     */
    val consentReviewStepResponse: ConsentReviewStepResponse
        get() = currentStepResponse as? ConsentReviewStepResponse
            ?: taskExecutionCoordinator.getStepResponse(
                taskExecutionCoordinator.branchManager.getConsentReviewStep().id.stringRepresentation()
            ) as ConsentReviewStepResponse

    /**
     * Runs after the property initialisers above, in declaration order. So task, taskTitle and
     * csTaskHelper are already set when the coordinator is initialised.
     */
    init {
        taskExecutionCoordinator.initialize(task)
    }

    fun setTaskTheme(taskTheme: TaskTheme) {
        this.taskTheme = taskTheme
    }

    /**
     * Takes over the answers of an earlier, partly answered run of the task.
     */
    fun initWithTaskResponse(taskResponse: TaskResponse) {
        taskExecutionCoordinator.addStepResponsesFromTaskResponse(taskResponse)
    }

    /**
     * The first call starts the task at its first step. A task with no first step is completed at
     * once.
     */
    fun showCurrentStep() {
        if (currentStep == null) {
            taskExecutionCoordinator.getFirstStep()?.let { moveTo(it) } ?: completeTask()
            return
        }
        currentStep?.let {
            if (it !== shownStep) moveTo(it)
        }
    }

    /**
     * A null next step means the path is finished, so the task response is built instead.
     */
    fun nextStep() {
        val nextStep = taskExecutionCoordinator.getNextStep()
        if (nextStep == null) {
            completeTask()
        } else {
            moveTo(nextStep)
        }
    }

    /**
     * While editing, back on the first edited step asks to confirm cancelling instead of
     * navigating.
     */
    fun previousStep() {
        if (isEditing && taskExecutionCoordinator.currentStepIsFirstToEdit()) {
            confirmCancelEditing()
            return
        }
        val previousStep = taskExecutionCoordinator.getPreviousStep()
        if (previousStep == null) {
            // Back from the first step leaves the task unfinished.
            taskCompleted.value = false
        } else {
            moveTo(previousStep)
        }
    }

    /**
     * Marks the current response as skipped and saves it before moving on. With no current
     * response it simply moves on.
     */
    fun skipCurrentStep() {
        currentStepResponse?.let {
            markResponseAsSkipped(it, true)
            taskExecutionCoordinator.saveStepResponse(it)
        }
        stepResponseBeforeEdit = null
        nextStep()
    }

    /**
     * Starts editing the step of a review row.
     */
    fun edit(stepId: String) {
        // The coordinator's current step becomes the step being edited. hideMenuItemCancel takes
        // the editing state after that switch.
        taskExecutionCoordinator.startEditing(stepId)
        hideMenuItemCancel.value = isEditing
        taskExecutionCoordinator.getCurrentStep()?.let { moveTo(it) }
    }

    fun confirmCancelEditing() {
        showCancelEditDialog.value = Unit
    }

    /**
     * Drops the edit and goes back to the review step.
     */
    fun cancelEditing() {
        // The step shown afterwards is whatever the coordinator reports as current once the edit
        // is dropped.
        taskExecutionCoordinator.cancelEditing()
        stepResponseBeforeEdit = null
        hideMenuItemCancel.value = false
        taskExecutionCoordinator.getCurrentStep()?.let { moveTo(it) }
    }

    fun checkForSkipDialog() {
        // While editing, skipping needs the user's confirmation first. Otherwise it happens at
        // once.
        if (isEditing) showSkipEditDialog.value = Unit else skipCurrentStep()
    }

    /**
     * Differs from resetSubmitBarActionsCallback only in resetActionButtonListenersToDefault being
     * false.
     */
    fun resetSubmitBarActions() {
        changeSubmitBarActionsEvent.value = defaultSubmitBarButtonsEvent(false)
    }

    fun resetSubmitBarActionsCallback() {
        changeSubmitBarActionsEvent.value = defaultSubmitBarButtonsEvent(true)
    }

    /**
     * Example: an optional step while editing gets a Save button and a visible Skip button. A
     * required step outside editing gets Next and no Skip.
     */
    private fun defaultSubmitBarButtonsEvent(resetListeners: Boolean) = SubmitBarButtonsEvent(
        positiveText = localizationUtils.getLocalizedString(
            context, if (isEditing) R.string.md_save else R.string.md_next
        ),
        negativeVisible = currentStep?.isOptional == true,
        negativeText = localizationUtils.getLocalizedString(context, R.string.md_step_skip),
        negativeEnabled = true,
        resetActionButtonListenersToDefault = resetListeners
    )

    /**
     * Saves the response and carries out the action the step was left with.
     */
    fun onSaveStep(stepAction: StepAction, stepResponse: StepResponse<*>?) {
        // The save runs before the action, so even ACTION_NONE stores the response. A null
        // response skips the save but still performs the action.
        stepResponse?.let { taskExecutionCoordinator.saveStepResponse(it) }
        Log.d(TAG, "onSaveStep $stepAction ${stepResponse?.identifier}")
        when (stepAction) {
            StepAction.ACTION_NEXT -> nextStep()
            StepAction.ACTION_PREV -> previousStep()
            StepAction.ACTION_END -> completeTask()
            // The save dialog is shown only when all four conditions hold. Otherwise saving an
            // edit just continues with nextStep.
            StepAction.ACTION_SAVE -> {
                val stepId = currentStep?.id?.stringRepresentation()
                // A changed answer of a branching step opens other steps: the user confirms first.
                if (stepId != null && taskExecutionCoordinator.currentStepIsFirstToEdit() &&
                    taskExecutionCoordinator.isBranchTrigger(stepId) &&
                    !taskExecutionCoordinator.checkSameAnswers()
                ) {
                    showSaveEditDialog.value = Unit
                } else {
                    nextStep()
                }
            }
            StepAction.ACTION_NONE -> Unit
        }
    }

    fun markResponseAsSkipped(stepResponse: StepResponse<*>, isSkipped: Boolean) {
        taskExecutionCoordinator.markResponseAsSkipped(stepResponse, isSkipped)
    }

    /**
     * Posts the failing step id when invalid, or a field reset otherwise, and returns the
     * coordinator's result unchanged.
     */
    fun validateStepResponse(context: Context, stepResponse: StepResponse<*>): StepValidationResult {
        val result = taskExecutionCoordinator.validateStepResponse(context, stepResponse)
        if (result is StepValidationResult.Invalid) {
            stepValidationResult.value = result.stepId
        } else {
            resetErrorFields.value = Unit
        }
        return result
    }

    /**
     * Returns the stored response of the form, or a newly created one when none is stored.
     */
    fun getFormStepResponse(formStep: FormStep): FormStepResponse =
        (taskExecutionCoordinator.getStepResponse(formStep.id.stringRepresentation())
            ?: taskExecutionCoordinator.createStepResponse(formStep)) as FormStepResponse

    fun printConsentPdfFile(onPdfReady: () -> Unit) {
        // The HTML is built from consentReviewStepResponse, so the preconditions of that property
        // hold here too.
        val html = taskExecutionCoordinator.getConsentReviewPdfContent(consentReviewStepResponse)
        consentPdfFilePrinter.printPdfFile(context, taskExecutionCoordinator.getTaskId(), html, onPdfReady)
    }

    /**
     * currentStep and currentStepResponse are set before the events fire. Observers reacting to
     * showStepEvent therefore already see the new step and its response.
     */
    private fun moveTo(step: Step) {
        currentStep = step
        val stepId = step.id.stringRepresentation()
        currentStepResponse = taskExecutionCoordinator.getStepResponse(stepId)
            ?: taskExecutionCoordinator.createStepResponse(step)
        currentStepResponseCompleted.value = true
        shownStep = step
        showStepEvent.value = step
    }

    /**
     * The response is stored on both the holder and the uploader before taskCompleted fires, so
     * observers of that event find it there.
     */
    private fun completeTask() {
        val taskResponse = taskExecutionCoordinator.createTaskResponse()
        sharedTaskHolder.response = taskResponse
        responseUploader.lastTaskResponse = taskResponse
        taskCompleted.value = true
    }
}
