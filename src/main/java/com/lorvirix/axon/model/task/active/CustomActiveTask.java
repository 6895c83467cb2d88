/*
 * Marks an active task that has no properties beyond those ActiveTask reads from its instance.
 */
package com.lorvirix.axon.model.task.active;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public class CustomActiveTask extends ActiveTask {

    public CustomActiveTask(@NonNull ObjectInstance objectInstance) {
        super(objectInstance);
    }
}
