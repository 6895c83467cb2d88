/*
 * Extends the task model with accessors for active tasks, and each one reads a named property of
 * the backing instance on every call instead of caching it. The intended use comes back as a
 * string. The other accessors return boolean flags for instructions, the conclusion step and
 * sensors: accelerometer, audio, device motion, heart rate, location and pedometer.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.axon.model.task.Task;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class ActiveTask extends Task {

    public ActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }

    public String getIntendedUse() {
        return instance.stringValueWithPropertyName("c_intended_use");
    }

    public boolean getUseAccelerometer() {
        return instance.booleanValueWithPropertyName("c_accelerometer");
    }

    public boolean getUseAudio() {
        return instance.booleanValueWithPropertyName("c_audio");
    }

    public boolean getUseConclusion() {
        return instance.booleanValueWithPropertyName("c_conclusion");
    }

    public boolean getUseDeviceMotion() {
        return instance.booleanValueWithPropertyName("c_device_motion");
    }

    public boolean getUseHeartRate() {
        return instance.booleanValueWithPropertyName("c_heart_rate");
    }

    public boolean getUseInstructions() {
        return instance.booleanValueWithPropertyName("c_instructions");
    }

    public boolean getUseLocation() {
        return instance.booleanValueWithPropertyName("c_location");
    }

    public boolean getUsePedometer() {
        return instance.booleanValueWithPropertyName("c_pedometer");
    }
}
