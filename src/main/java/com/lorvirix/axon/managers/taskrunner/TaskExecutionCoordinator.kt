package com.lorvirix.axon.managers.taskrunner

import android.content.Context
import android.util.Log

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.cs.SciScoreMapper
import com.lorvirix.axon.managers.branch.BranchManager
import com.lorvirix.axon.managers.branch.BranchStructureBuilder
import com.lorvirix.axon.model.step.ReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.Task

import java.time.ZonedDateTime

import java.util.Date
import java.util.UUID

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * TaskExecutionCoordinator is the class serving as a mediator between the caller and the goal of TaskRunner.
 * It only passes on information and returns low-level information about the state of the TaskExecution. The deeper
 * logic is left for other classes: TaskExecutionContext, BranchManager, StepResponseValidationExecutor, StepResponseFactory
 *
 */
class TaskExecutionCoordinator : KoinComponent {

    lateinit var task: Task

    lateinit var startDate: ZonedDateTime

    private val consentHtmlController: ConsentHtmlController by inject()

    @VisibleForTesting
    val branchStructureBuilder: BranchStructureBuilder by inject()

    @VisibleForTesting
    val branchManager: BranchManager by inject()

    @VisibleForTesting
    val taskExecutionContext: TaskExecutionContext by inject()

    @VisibleForTesting
    val validationExecutor: StepResponseValidationExecutor by inject()

    @VisibleForTesting
    val stepResponseFactory: StepResponseFactory by inject()

    @VisibleForTesting
    var isEditing = false

    /**
     * Initializes the task execution: builds the branch structure, records the start date and
     * prepares the consent content for consent tasks.
     */
    fun initialize(task: Task?) {

        if (task == null) {
            throw InvalidTaskException("Task is null, make sure the Task object is set correctly")
        }

        this.task = task
        branchStructureBuilder.build(task)
        // The start date is taken once here and reported unchanged by createTaskResponse.
        this.startDate = taskExecutionContext.nowZoneTime

        // Initialize consent html data (termsItems) from the steps
        if (task is ConsentTask) {
            consentHtmlController.initConsentHtmlContent(task, branchManager.steps())
        }
    }

    fun getTaskId(): String = task.id.stringRepresentation()

    fun getCurrentStep(): Step? = taskExecutionContext.currentStep

    fun getNextStep(fromStep: Step? = taskExecutionContext.currentStep): Step? {
        val nextStep =
            if (fromStep != null) {
                if (isEditing) {
                    getNextStepForEdit(fromStep)
                } else {
                    branchManager.getNextStep(
                        fromStep,
                        taskExecutionContext.currentResponseController
                    )
                }
            } else {
                null
            }

        if (nextStep == null) {
            return nextStep
        }
        // Hidden and score steps are also added to the sequence, so their auto-made responses are
        // included by createTaskResponse, which walks only the navigation sequence.
        taskExecutionContext.addStepToSequence(nextStep)

        Log.d(TAG, "--- Name: ${nextStep.name} isHidden: ${nextStep.isHidden}")

        // Hidden steps are never shown: a response is saved for them automatically and navigation
        // recurses past them, so several in a row are skipped in one call.
        if (nextStep.isHidden) {
            getHiddenStepResponse(nextStep)?.let {
                saveStepResponse(it)
            }

            val nextStepAfterHiddenStep = getNextStep(nextStep)
            Log.d(TAG, "------ Next STEP -> Name: ${nextStep.name} isHidden: ${nextStep.isHidden}")
            return nextStepAfterHiddenStep
        }

        if (nextStep.customType == "SCI_Score") {
            getScoreStepResponse(nextStep)?.let {
                saveStepResponse(it)
            }

            val nextStepAfterScoreStep = getNextStep(nextStep)
            Log.d(
                TAG,
                "------ Next STEP -> Name: ${nextStep.name} score type"
            )
            return nextStepAfterScoreStep
        }

        // Reaching Review prunes responses that no longer belong, so the review list matches the
        // path taken.
        if (nextStep is ReviewStep) {
            taskExecutionContext.removeUnusedResponses()
        }

        return nextStep
    }

    fun getPreviousStep(): Step? {
        // Pops one entry, then recurses while the new current step is a score or hidden step, so
        // those are popped too. Returns null once the sequence is empty.
        val removed = taskExecutionContext.popLastStepFromSequence()
        Log.d(TAG, "getPreviousStep() Last Step: Name: ${removed?.name} isHidden: ${removed?.isHidden}")

        val previousStep = taskExecutionContext.currentStep

        previousStep?.let {
            Log.d(TAG, "getPreviousStep() Current Step: Name: ${it.name} isHidden: ${it.isHidden}")

            // Score and hidden steps are skipped when navigating back
            if (it.customType == "SCI_Score") {
                return this.getPreviousStep()
            }

            if (it.isHidden) {
                return this.getPreviousStep()
            }

            return it
        }
        return null
    }

    /**
     * Returns generated StepResponse for a specific step or null in case response couldn't be created
     */
    fun createStepResponse(step: Step): StepResponse<*>? {
        val stepResponse = stepResponseFactory.createStepResponse(step)
        // Consent review responses carry the current consent HTML, which
        // getConsentReviewPdfContent later uses.
        if (stepResponse is ConsentReviewStepResponse) {
            stepResponse.setConsentHtmlContent(consentHtmlController.consentHtmlContent)
        }

        return stepResponse
    }

    fun saveStepResponse(stepResponse: StepResponse<*>) {
        taskExecutionContext.saveStepResponse(stepResponse)
    }

    fun validateStepResponse(context: Context, stepResponse: StepResponse<*>): StepValidationResult =
        validationExecutor.validateStepResponse(context, stepResponse)

    fun getStepResponse(stepId: String): StepResponse<*>? =
        taskExecutionContext.getStepResponseForStep(stepId)

    fun getOriginalStepResponse(stepId: String): StepResponse<*>? =
        taskExecutionContext.getOriginalStepResponseForStep(stepId)

    fun getStepById(stepId: String): Step? = branchManager.getStepById(stepId)

    fun isBranchTrigger(stepId: String): Boolean = branchManager.isBranchTrigger(stepId)

    /**
     * Starts the flow of editing, modifying flags to know the state of editing. It marks
     * the starting point for the editing afterwards.
     */
    fun startEditing(stepId: String) {
        val stepToEdit: Step? = getStepById(stepId)

        // An unknown step id leaves editing off.
        stepToEdit?.let {
            isEditing = true
            taskExecutionContext.startEditing(it)
        }
    }

    /**
     * Intersects the normal flow of getNextStep(), returning a  specific Step to navigate in the
     * editing phase. Using the information of the current step and starting point for editing.
     * Editing stops once the Review step is reached, which is the exit point to allow
     * the normal flow of navigation
     */
    @VisibleForTesting
    internal fun getNextStepForEdit(currentStep: Step): Step? {
        val stepId = currentStep.id.stringRepresentation()
        val nextStep: Step?

        when (taskExecutionContext.isFirstEditingStep(stepId) && (!isBranchTrigger(stepId) || checkSameAnswers())) {
            true -> {
                // Go to the Review step
                taskExecutionContext.popLastStepFromSequence()
                stopEditing(false)
                nextStep = branchManager.getReviewStep()
            }
            else -> {
                // The normal next step get() is used
                nextStep = branchManager.getNextStep(
                    currentStep,
                    taskExecutionContext.currentResponseController
                )

                // A changed branch is walked step by step until Review, and those edits are
                // committed as branch-modifying.
                if (nextStep is ReviewStep) {
                    stopEditing(true)
                }
            }
        }
        return nextStep
    }

    @VisibleForTesting
    internal fun stopEditing(branchesModified: Boolean) {
        isEditing = false
        taskExecutionContext.commitEditChanges(branchesModified)
    }

    fun checkSameAnswers(): Boolean = taskExecutionContext.checkSameAnswers()

    fun getResponsesForReviewStep(): List<StepResponse<*>> =
        taskExecutionContext.getResponsesForReviewStep()

    /**
     * Marks a step as skipped, if it's [FormStepResponse] is marked also each of the questions as skipped
     */
    fun markResponseAsSkipped(stepResponse: StepResponse<*>, isSkipped: Boolean) {
        // Un-skipping keeps the existing response; only the flag and endDate change. Skipping a
        // form clears every child answer as well as the form's own.
        if (isSkipped) {
            if (stepResponse is FormStepResponse) {
                val stepResponses = stepResponse.response
                val list = stepResponses ?: listOf()
                list.forEach {
                    it.response = null
                    it.isSkipped = isSkipped
                    it.endDate = Date()
                }
            } else {
                stepResponse.response = null
            }
        }
        stepResponse.isSkipped = isSkipped
        stepResponse.endDate = Date()
    }

    fun currentStepIsFirstToEdit(): Boolean {
        // False outside editing or when there is no current step.
        return if (isEditing) {
            getCurrentStep()?.id?.stringRepresentation()?.let {
                taskExecutionContext.isFirstEditingStep(it)
            } ?: false
        } else {
            false
        }
    }

    @VisibleForTesting
    fun getHiddenStepResponse(hiddenStep: Step): StepResponse<*>? {
        val stepResponse = stepResponseFactory.createStepResponse(hiddenStep)
        // The endDate is stamped at creation, since hidden steps are never answered by the user.
        stepResponse?.endDate = Date()
        return stepResponse
    }

    fun getScoreStepResponse(step: Step): StepResponse<*>? {

        // Throws unless the factory returns a StringStepResponse, both SCI_Question steps flagged
        // question_1 and question_2 exist, and each already has a saved Int response. The mapped
        // score is stored as a string.
        val stepResponse = stepResponseFactory.createStepResponse(step) as StringStepResponse
        val firstQuestionStep = branchManager.steps().firstOrNull {
            it.customType == "SCI_Question" &&
                    it.mobileFlags == "question_1"
        }!!

        val firstQuestionStepResponse =
            getStepResponse(firstQuestionStep.id.stringRepresentation())!!

        val firstResponse = firstQuestionStepResponse.response as Int

        val secondQuestionStep = branchManager.steps().firstOrNull {
            it.customType == "SCI_Question" &&
                    it.mobileFlags == "question_2"
        }!!

        val secondQuestionStepResponse =
            getStepResponse(secondQuestionStep.id.stringRepresentation())!!

        val secondResponse = secondQuestionStepResponse.response as Int

        val score = SciScoreMapper().getScore(firstResponse, secondResponse)

        stepResponse.endDate = Date()
        stepResponse.response = score.toString()

        return stepResponse
    }

    /**
     * Creates the final result of the task by mapping each of the stepResponses to the Steps
     * @return [TaskResponse]
     */
    fun createTaskResponse(): TaskResponse {
        val taskResponseId = UUID.randomUUID().toString()
        val taskResponse = TaskResponse(taskResponseId)

        var stepResult: StepResponse<*>?

        taskExecutionContext.currentNavigationSequence.steps.forEach { step ->
            stepResult =
                taskExecutionContext.currentResponseController.responses[step.id.stringRepresentation()]

            with(taskResponse) {
                setStepResultForStep(step, stepResult)
            }
        }

        with(taskResponse) {
            // Date holds no zone, so the start time is kept as epoch millis; 10:00+02:00 and
            // 08:00Z give the same Date.
            startDate = Date(this@TaskExecutionCoordinator.startDate.toInstant().toEpochMilli())
            endDate = Date()
        }

        return taskResponse
    }

    /**
     * Sets the previously partially answered tasks with all its steps to the ResponseController.
     * @param [taskResponse] object containing partial [StepResponse]
     */
    fun addStepResponsesFromTaskResponse(taskResponse: TaskResponse) {
        for (stepResponse in taskResponse.stepsAndResults.values) {
            // Null results from a partial task are skipped rather than saved.
            stepResponse?.let {
                taskExecutionContext.saveStepResponse(it)
            }
        }
    }

    /**
     * Cancels editing
     */
    fun cancelEditing() {
        isEditing = false
        taskExecutionContext.cancelEditing()
    }

    fun getConsentReviewPdfContent(response: ConsentReviewStepResponse): String =
        consentHtmlController.constructPdfContents(response)

    fun getFirstStep(): Step? {
        return branchManager.getFirstStep()?.let { firstStep ->
            taskExecutionContext.addStepToSequence(firstStep)

            if (firstStep.isHidden) {
                val stepResponse = getHiddenStepResponse(firstStep)
                stepResponse?.let { saveStepResponse(it) }
                getNextStep(firstStep)
            } else {
                firstStep
            }
        }
    }

    companion object {
        const val TAG = "TECoordinator"
    }
}
