package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

/**
 * An callback to get an object instance parse result or a fault.
 *
 */
public interface ObjectInstanceParseResponseCallback {


    /**
     * Called when there was a fault.
     *
     * @param fault - A Fault object which caused the fault or null.
     */
    void onFaultResult(Fault fault);


    /**
     * Called when result is an ObjectInstance object.
     * @param resultObject - An ObjectInstance result.
     */
    void onObjectResult(ObjectInstance resultObject);

}
