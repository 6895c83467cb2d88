package com.lorvirix.axon.model.step;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

public abstract class QuestionStep extends Step {

    public QuestionStep(@NonNull ObjectInstance instance) {
        super(instance);
    }

    /**
     * Returns a placeholder value, if it exists in the QuestionStep object.
     *
     * @return placeholder value if exists, or null.
     */
    public String getPlaceholder() {
        // Returns null when the step has no c_placeholder.
        return instance.stringValueWithPropertyName("c_placeholder");
    }
}
