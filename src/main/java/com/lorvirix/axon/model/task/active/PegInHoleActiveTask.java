/*
 * Adds peg-board task settings to an active task: dominant side, peg count, threshold, time limit
 * and rotation. Each one is read on every call from a named property of the backing instance.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class PegInHoleActiveTask extends ActiveTask {

    public PegInHoleActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public Boolean getDominantLeft() {
        return instance.booleanValueWithPropertyName("c_dominant_left");
    }

    public Number getNumberOfPegs() {
        return instance.numberValueWithPropertyName("c_number_of_pegs");
    }

    public boolean getRotated() {
        // The value is held as a Boolean and unboxed on return, unlike getDominantLeft, which
        // returns the Boolean itself.
        Boolean rotated = instance.booleanValueWithPropertyName("c_rotated");
        return rotated;
    }

    public Number getThreshold() {
        return instance.numberValueWithPropertyName("c_threshold");
    }

    public Number getTimeLimit() {
        return instance.numberValueWithPropertyName("c_time_limit");
    }

}
