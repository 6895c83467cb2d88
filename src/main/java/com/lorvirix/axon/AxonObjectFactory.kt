/*
 * Builds Axon model objects such as studies, groups, tasks, steps, responses and task assignments
 * from generic `ObjectInstance` records. `createInstance` picks a builder by comparing the
 * requested class with a fixed set of base classes, and `createInstances` applies it across a
 * list. Steps and tasks are further split by their `c_type` property into concrete subclasses.
 * Study, task response and task assignment builders also receive the shared `cortexParser`, and
 * the four step types Text, Boolean, Numeric and Date receive `axonUtils`.
 */
package com.lorvirix.axon

import android.util.Log
import com.lorvirix.axon.exceptions.InstanceObjectTypeNotFoundException
import com.lorvirix.axon.exceptions.ObjectCreationException
import com.lorvirix.axon.model.group.Group
import com.lorvirix.axon.model.group.TaskAssignment
import com.lorvirix.axon.model.step.AutocompleteStep
import com.lorvirix.axon.model.step.BarcodeScannerStep
import com.lorvirix.axon.model.step.BooleanStep
import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.ContinuousScaleStep
import com.lorvirix.axon.model.step.DateStep
import com.lorvirix.axon.model.step.DocumentSectionStep
import com.lorvirix.axon.model.step.EmailStep
import com.lorvirix.axon.model.step.FormSectionStep
import com.lorvirix.axon.model.step.GoogleFitPermissionsStep
import com.lorvirix.axon.model.step.ImageCaptureStep
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.IntegerScaleStep
import com.lorvirix.axon.model.step.LocationStep
import com.lorvirix.axon.model.step.NumericStep
import com.lorvirix.axon.model.step.ReviewStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.StepType
import com.lorvirix.axon.model.step.TextChoiceStep
import com.lorvirix.axon.model.step.TextScaleStep
import com.lorvirix.axon.model.step.TextStep
import com.lorvirix.axon.model.step.TimeIntervalStep
import com.lorvirix.axon.model.step.TimeOfDayStep
import com.lorvirix.axon.model.step.ValuePickerStep
import com.lorvirix.axon.model.step.FormStep
import com.lorvirix.axon.model.step.WebViewFormStep
import com.lorvirix.axon.model.step.WebViewStep
import com.lorvirix.axon.model.study.Study
import com.lorvirix.axon.model.task.AuthenticationTask
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.model.task.EligibilityTask
import com.lorvirix.axon.model.task.SurveyTask
import com.lorvirix.axon.model.task.Task
import com.lorvirix.axon.model.task.TaskType
import com.lorvirix.axon.model.task.active.PredefinedActiveTask
import com.lorvirix.axon.response.StepResponse
import com.lorvirix.axon.response.TaskResponse
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

open class AxonObjectFactory(
    val axonUtils: AxonUtils2,
    val cortexParser: CortexParser
) {
    companion object {
        const val TAG = "AxonObjectFactory"
    }

    /**
     * Dispatch uses `Class` equality, so only the exact base classes listed match. For example,
     * passing `SurveyTask::class.java` falls through and returns null rather than building a task.
     * The `as Type` casts are unchecked because `Type` is erased, so a mismatch only surfaces
     * where the caller uses the value.
     */
    fun <Type> createInstance(aClass: Class<*>, instance: ObjectInstance) : Type? {

        try {
            when (aClass) {
                Study::class.java -> return createStudy(instance) as Type

                Group::class.java -> return createGroup(instance) as Type

                Task::class.java -> return createTask(instance) as Type

                Step::class.java -> return createStep(instance) as Type

                TaskResponse::class.java -> return createTaskResponse(instance) as Type

                StepResponse::class.java -> return createStepResponse(instance) as Type

                TaskAssignment::class.java -> return createTaskAssignment(instance) as Type
            }
        }
        catch (e: Exception){
            throw ObjectCreationException("Cannot create class of type ${aClass}")
        }

        return null
    }

    /**
     * Null results (unsupported classes) are skipped with a warning, so three inputs with an
     * unsupported class yield an empty list and three log lines. Exceptions are not caught here,
     * so one failing record aborts the whole list.
     */
    fun <Type> createInstances(aClass: Class<*>, objects: List<ObjectInstance>): List<Type> {
        val list = ArrayList<Type>()

        objects.forEach {
            val instance = createInstance<Type>(aClass, it)
            if (instance != null)
                list.add(instance)
            else
                Log.w(TAG, "Couldn't create object of type $aClass")
        }

        return list
    }

    fun createGroup(instance: ObjectInstance): Group {
        return Group(instance)
    }

    /**
     * The concrete subclass comes from the record's `c_type` string via `StepType`. Because this
     * method is open and `createInstance` calls it virtually, a subclass override also changes
     * what `createInstance(Step::class.java, ...)` returns.
     */
    open fun createStep(instance: ObjectInstance): Step {
        val clazz = instance.stringValueWithPropertyName("c_type")
        val stepType = StepType.getStepTypeFromString(clazz)

        return when (stepType) {
            StepType.Text -> TextStep(instance, axonUtils)
            StepType.Boolean -> BooleanStep(instance, axonUtils)
            StepType.Numeric -> NumericStep(instance, axonUtils)
            StepType.Date -> DateStep(instance, axonUtils)
            StepType.Instruction -> InstructionStep(instance)
            StepType.TextChoice -> TextChoiceStep(instance)
            StepType.Autocomplete -> AutocompleteStep(instance)
            StepType.ImageChoice -> ImageChoiceStep(instance)
            StepType.Form -> FormStep(instance)
            StepType.ContinuousScale -> ContinuousScaleStep(instance)
            StepType.IntegerScale -> IntegerScaleStep(instance)
            StepType.ImageCapture -> ImageCaptureStep(instance)
            StepType.TextScale -> TextScaleStep(instance)
            StepType.BarcodeScanner -> BarcodeScannerStep(instance)
            StepType.Location -> LocationStep(instance)
            StepType.ValuePicker -> ValuePickerStep(instance)
            StepType.TimeInterval -> TimeIntervalStep(instance)
            StepType.TimeOfDay -> TimeOfDayStep(instance)
            StepType.DocumentSection -> DocumentSectionStep(instance)
            StepType.ConsentReview -> ConsentReviewStep(instance)
            StepType.Email -> EmailStep(instance)
            StepType.FormSection -> FormSectionStep(instance)
            StepType.GoogleFitPermissions -> GoogleFitPermissionsStep(instance)
            StepType.WebView -> WebViewStep(instance)
            StepType.WebViewForm -> WebViewFormStep(instance)
            StepType.Completion -> CompletionStep(instance)
            StepType.ReviewStep -> ReviewStep(instance)
            else -> throw InstanceObjectTypeNotFoundException()
        }
    }

    fun createStudy(instance: ObjectInstance): Study {
        return Study(instance, cortexParser)
    }

    /**
     * Works like `createStep`: `c_type` is mapped through `TaskType`, and both an unrecognised
     * string (null type) and an enum value without a branch throw
     * `InstanceObjectTypeNotFoundException`.
     */
    fun createTask(instance: ObjectInstance): Task {
        val clazz = instance.stringValueWithPropertyName("c_type")

        val taskType = TaskType.getTaskTypeFromString(clazz)

        if (taskType != null) {
            return when (taskType) {
                TaskType.Authentication ->
                    AuthenticationTask(instance)
                TaskType.Eligibility ->
                    EligibilityTask(instance)
                TaskType.Survey ->
                    SurveyTask(instance)
                TaskType.Consent -> {
                    ConsentTask(instance)
                }
                TaskType.PredefinedActiveTask ->
                    PredefinedActiveTask(instance)
                else ->
                    throw InstanceObjectTypeNotFoundException()
            }
        } else {
            throw InstanceObjectTypeNotFoundException()
        }
    }

    fun createTaskResponse(instance: ObjectInstance): TaskResponse {
        return TaskResponse(instance, cortexParser)
    }

    /**
     * This builder is private, so it is reached only through `createInstance` with
     * `StepResponse::class.java`.
     */
    private fun createStepResponse(instance: ObjectInstance): StepResponse {
        return StepResponse (instance)
    }

    fun createTaskAssignment(instance: ObjectInstance) : TaskAssignment {
        return TaskAssignment(instance, cortexParser)
    }
}
