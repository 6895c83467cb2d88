/*
 * Models one task backed by an ObjectInstance. Most getters read a named property from that
 * instance on each call, while steps and branches are read once and cached as Reference lists.
 * Schedule type, completion, responses and time-window data live in plain fields that callers set,
 * not in the instance. Changes to task state lock on the shared instance. Subclasses add their own
 * property readers over the same instance.
 */
package com.lorvirix.axon.model.task;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.lorvirix.axon.model.base.AxonObject;
import com.lorvirix.axon.model.group.TaskAssignment;
import com.lorvirix.axon.response.TaskResponse;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.contextobjects.ReferencePropertyInstance;
import com.lorvirix.cortex.model.primitives.Reference;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public abstract class Task extends AxonObject implements Cloneable, Serializable {

    @Nullable
    public String timeWindowStart;
    @Nullable
    public String timeWindowEnd;
    public boolean useTimeWindow;
    @Nullable
    public TaskAssignment.TaskScheduleType scheduleType;

    public TaskResponse taskLastResponse;
    public List<TaskResponse> taskResponses;
    public boolean completed;

    /**
     * Starts empty, and getSteps treats an empty list as not yet loaded.
     */
    @VisibleForTesting
    private List<Reference> steps = new ArrayList<>();

    /**
     * Stays null until getBranches first runs, so null marks it as not loaded.
     */
    @VisibleForTesting
    private List<Reference> branches;

    public TaskState taskState = TaskState.Unknown;

    public Task(@NonNull ObjectInstance instance) {
        super(instance);
    }

    @NonNull
    private List<Reference> loadStepsFromObjectInstance(ObjectInstance objectInstance) {
        List<Reference> references = new ArrayList<>();
        // A null or empty list gives an empty result. Each element must be a
        // ReferencePropertyInstance, or the unchecked cast fails with ClassCastException inside
        // the loop.
        List cSteps = (List) objectInstance.valueForPropertyWithName("c_steps");
        if (cSteps != null && cSteps.size() > 0) {
            for (ReferencePropertyInstance stepReference : (List<ReferencePropertyInstance>) cSteps) {
                references.add(stepReference.getValue());
            }
        }
        return references;
    }

    @NonNull
    public List<Reference> getBranches() {
        // Loads only once. After the first call the cached list is returned without reading
        // c_branches again, even if that list is empty.
        if (branches == null) {
            branches = new ArrayList<>();
            List cBranches = (List) instance.valueForPropertyWithName("c_branches");
            if (cBranches != null && cBranches.size() > 0) {
                for (ReferencePropertyInstance branch : (List<ReferencePropertyInstance>) cBranches) {
                    Reference reference = branch.getValue();
                    branches.add(reference);
                }
            }
        }
        return branches;
    }

    @Nullable
    public String getCode() {
        return instance.stringValueWithPropertyName("c_code");
    }

    @Nullable
    public String getDescription() {
        return instance.stringValueWithPropertyName("c_description");
    }

    /**
     * Returns whatever list was last passed to setTaskResponses, or null if it was never set.
     */
    public List<TaskResponse> getListOfTaskResponses() {
        return taskResponses;
    }

    @Nullable
    public String getName() {
        return instance.stringValueWithPropertyName("c_name");
    }

    @Nullable
    public TaskAssignment.TaskScheduleType getScheduleType() {
        return scheduleType;
    }

    @NonNull
    public List<Reference> getSteps() {
        // Because an empty list triggers the load, a task whose instance has no steps re-reads
        // c_steps on every call. A non-empty list is reused after that.
        if (steps.size() == 0) {
            steps = loadStepsFromObjectInstance(instance);
        }
        return steps;
    }

    @Nullable
    public Reference getStudy() {
        return instance.referenceValueWithPropertyName("c_study");
    }

    @Nullable
    public String getSubjectFailureStatusValue() {
        return instance.stringValueWithPropertyName("c_set_subject_status_failure");
    }

    @Nullable
    public String getSubjectSuccessStatusValue() {
        return instance.stringValueWithPropertyName("c_set_subject_status_success");
    }

    public TaskResponse getTaskLastResponse() {
        return taskLastResponse;
    }

    @Nullable
    public String getTimeWindowEnd() {
        return timeWindowEnd;
    }

    @Nullable
    public String getTimeWindowStart() {
        return timeWindowStart;
    }

    @NonNull
    public TaskType getType() {
        // An absent or unrecognised c_type string maps to TaskType.Unknown, so the result is never
        // null.
        String taskTypeString = instance.stringValueWithPropertyName("c_type");
        return TaskType.getTaskTypeFromString(taskTypeString);
    }

    @NonNull
    public Boolean getUseTimeWindow() {
        return useTimeWindow;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setIsCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Works the same as setIsCompleted, and both write the same field.
     */
    public void setCompleted(boolean completed) {
        setIsCompleted(completed);
    }

    public void setScheduleType(@Nullable TaskAssignment.TaskScheduleType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public TaskState getState() {
        return taskState;
    }

    public void setState( TaskState newState) {
        // Locks on the backing instance, so state writes share a monitor with any other code that
        // synchronizes on that object.
        synchronized (instance) {
            // Only update the state if there is a change.
            if (taskState != newState) {
                taskState = newState;
            }
        }
    }

    public void setTaskLastResponse(TaskResponse taskLastResponse) {
        this.taskLastResponse = taskLastResponse;
    }

    public void setTaskResponses(List<TaskResponse> taskResponses) {
        this.taskResponses = taskResponses;
    }

    public void setTimeWindowEnd(@Nullable String timeWindowEnd) {
        this.timeWindowEnd = timeWindowEnd;
    }

    @NonNull
    public void setTimeWindowStart(@Nullable String timeWindowStart) {
        this.timeWindowStart = timeWindowStart;
    }

    public void setUseTimeWindow(boolean useTimeWindow) {
        this.useTimeWindow = useTimeWindow;
    }

    @NonNull
    @Override
    public Task clone() throws CloneNotSupportedException {
        // Narrows the superclass result to Task, so callers get a Task without casting it
        // themselves.
        return ( Task) super.clone();
    }

}
