/*
 * Lists the task kinds with their integer codes and converts type strings into them.
 */
package com.lorvirix.axon.model.task;

public enum TaskType {
    Unknown(-1),
    Survey(0),
    Eligibility(1),
    Consent(2),
    PredefinedActiveTask(3),
    Authentication(4);

    public int numVal;

    TaskType(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static TaskType getTaskTypeFromString(String taskTypeString) {
        // Matching is exact and case-sensitive: "Survey", any unlisted string and null all give
        // Unknown.
        if (taskTypeString == null) {
            return Unknown;
        } else if (taskTypeString.equals("survey")) {
            return Survey;
        } else if (taskTypeString.equals("eligibility")) {
            return Eligibility;
        } else if (taskTypeString.equals("consent")) {
            return Consent;
        } else if (taskTypeString.equals("predefined_active_task")) {
            return PredefinedActiveTask;
        } else if (taskTypeString.equals("authentication")) {
            return Authentication;
        } else {
            return Unknown;
        }
    }

    public static boolean isValid(TaskType taskType) {
        // Valid codes run from 0 to 3. Consent (2) passes, while Authentication (4) and Unknown
        // (-1) fail because they lie outside that range.
        return taskType.getNumVal() >= TaskType.Survey.getNumVal() && taskType.getNumVal() <= TaskType.PredefinedActiveTask.getNumVal();
    }
}
