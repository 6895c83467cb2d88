package com.lorvirix.axon.callbacks;

import com.google.gson.JsonObject;
import com.lorvirix.cortex.model.Fault;

/**
 * An callback to get a json object result or a fault.
 *
 */
public interface JSonObjectParseResponseCallback {

    /**
     * Called when there was a fault.
     *
     * @param fault - A Fault object which caused the fault or null.
     */
    void onFaultResult(Fault fault);

    /**
     *  Called when result is a JSonObject.
     * @param resultObject - A JSonObject result.
     */
    void onObjectResult(JsonObject resultObject);

}
