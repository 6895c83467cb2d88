/*
 * Adds fitness-check durations to an active task, reading the rest and walk durations as Numbers
 * from the backing instance on each call, with no units applied here.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class FitnessCheckActiveTask extends ActiveTask {

    public FitnessCheckActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public Number getRestDuration() {
        return instance.numberValueWithPropertyName("c_rest_duration");
    }

    public Number getWalkDuration() {
        return instance.numberValueWithPropertyName("c_walk_duration");
    }


}
