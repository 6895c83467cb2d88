package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;

/**
 * An abstract callback that returns either object or fault in case of a failure.
 *
 */
public interface ObjectOrFaultCallback<ObjectType> {
    /**
     * Called with the result on success; onFault reports a failure instead.
     */
    void onObject(ObjectType returnObject);
    void onFault(Fault fault);
}
