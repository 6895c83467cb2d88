package com.lorvirix.axon.callbacks;

import com.lorvirix.cortex.model.Fault;
import com.lorvirix.cortex.model.contextobjects.ObjectInstance;

import java.util.List;

/**
 * An callback to get an object instance list parse result or a fault.
 *
 */
public interface ObjectInstanceListParseResponseCallback {


    /**
     * Called when there was a fault.
     *
     * @param fault - A Fault object which caused the fault or null.
     */
    void onFaultResult(Fault fault);


    /**
     * Called when result is a list of ObjectInstance objects.
     *
     */
    void onObjectResult(List<ObjectInstance> iObjectList, Boolean hasMore);


}
