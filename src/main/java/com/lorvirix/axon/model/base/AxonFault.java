/*
 * Extends the cortex Fault with a factory for local faults and setters that overwrite the
 * inherited fields after construction. addSubfault builds a fresh ArrayList and passes it to
 * setSubfaults, so the stored list is replaced rather than changed in place.
 */
package com.lorvirix.axon.model.base;

import com.lorvirix.cortex.model.Fault;

import java.util.ArrayList;
import java.util.List;

/**
 * Child of Fault class.  Holds a convenience factory method and setters.
 */
public class AxonFault extends Fault {

    public AxonFault(String title, String code, String message, String path, String reason, List<Fault> subfaults) {
        super(title, code, message, path, reason, subfaults);
    }

    /**
     * Convenience method for creating local Axon fault
     */
    public static AxonFault faultWithCode(String code, String message, String path) {
        // The title is always "Local fault", and reason and subfaults start as null.
        return new AxonFault("Local fault", code, message, path, null, null);
    }

    /**
     * Add a sub-fault
     */
    public void addSubfault(Fault subfault) {
        ArrayList<Fault> subsList;
        // Existing subfaults are copied first, so the new one is added after them; getSubfaults
        // must return a non-null list for this call.
        if (getSubfaults().size() > 0) {
            subsList = new ArrayList<>(getSubfaults());
        } else {
            subsList = new ArrayList<>();
        }
        subsList.add(subfault);
        setSubfaults(subsList);
    }

    public void setCode(String code) {
        this.code = code;
    }

    @Override
    public void setMessage(String message) {
        this.message = message;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public void setSubfaults(ArrayList<Fault> subfaults) {
        this.subfaults = subfaults;
    }
}
