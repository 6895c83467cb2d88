package com.lorvirix.axon.model.base;

import androidx.annotation.NonNull;

import com.lorvirix.cortex.model.contextobjects.ObjectInstance;
import com.lorvirix.cortex.model.primitives.ObjectId;

import java.io.Serializable;

/**
 * Wraps a Cortex ObjectInstance; the property getters in subclasses read from it.
 */
public abstract class AxonObject implements Serializable {
    @NonNull
    public final ObjectInstance instance;

    public AxonObject(@NonNull ObjectInstance instance) {
        this.instance = instance;
    }

    /**
     * Returns the object Id
     */
    public ObjectId getId() {
        return instance.getId();
    }

    /**
     * Some standardized Cortex Objects have c_disabled
     */
    public boolean isDisabled() {
        // A missing c_disabled counts as not disabled. A value that is not a Boolean throws
        // ClassCastException.
        Object disabledObj = valueForPropertyWithName("c_disabled");
        return (disabledObj != null && ((Boolean) disabledObj).booleanValue());
    }

    /**
     * Return the value for the object's property with the provided name.
     *
     * @param propertyName The name of the property to get a value for.
     * @return The value for the property.
     */
    public Object valueForPropertyWithName(String propertyName) {
        return instance.valueForPropertyWithName(propertyName);
    }
}
