/*
 * Holds one permission entry in six public fields, set once by the constructor and read back
 * through plain getters; nothing here checks or changes the values.
 */
package com.lorvirix.axon.model.GoogleFit;

import androidx.annotation.Nullable;

import java.io.Serializable;

public class MDPermission implements Serializable {
    public String id;                 // readable identifier
    public String type;
    public String subType;            // may be null
    public Number readWrite;
    public Number order;              // display order
    public boolean includeHistorical; // if true, include historical data

    /**
     * Stores every argument as given, with no checks, so type, subType and both Number fields may
     * be null.
     */
    public MDPermission(String id, String type, String subType, Number readWrite, Number order, boolean includeHistorical) {
        this.id = id;
        this.type = type;
        this.subType = subType;
        this.readWrite = readWrite;
        this.order = order;
        this.includeHistorical = includeHistorical;
    }

    public String getId() {
        return id;
    }

    public Number getOrder() {
        return order;
    }

    public Number getReadWrite() {
        return readWrite;
    }

    /**
     * Marked nullable because the constructor accepts null for subType, so callers must check
     * before use.
     */
    @Nullable
    public String getSubType() {
        return subType;
    }

    @Nullable
    public String getType() {
        return type;
    }

    public boolean includeHistorical() {
        return includeHistorical;
    }
}
