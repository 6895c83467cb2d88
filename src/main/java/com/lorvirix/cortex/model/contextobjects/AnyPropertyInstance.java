/*
 * Holds any value exactly as passed in and returns it unchanged.
 */
package com.lorvirix.cortex.model.contextobjects;

/**
 * The type Any property instance.
 */
public class AnyPropertyInstance extends PropertyInstance{

    public AnyPropertyInstance(final Object value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return this.value;
    }
}
