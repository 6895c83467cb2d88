/*
 * Lists the task readiness states, each with an integer code and a display string.
 */
package com.lorvirix.axon.model.task;

public enum TaskState {
    Unknown(-1),
    TaskStateReady(0),
    TaskStateNotReady(1);

    public int numVal;

    TaskState(int numVal) {
        this.numVal = numVal;
    }

    public int getNumVal() {
        return numVal;
    }

    public static String stringValue(TaskState taskState) {
        // A null argument throws NullPointerException at the switch, and Unknown falls through to
        // the default branch.
        switch(taskState) {
            case TaskStateReady:
                return "Ready";
            case TaskStateNotReady:
                return "NotReady";
            default:
                return "Unknown";
        }
    }
}
