/*
 * Callback that reports completion with only a Fault, which may be null.
 */
package com.lorvirix.cortex.callbacks;

import androidx.annotation.Nullable;

import com.lorvirix.cortex.model.Fault;

public interface FaultCallback {
    void call(@Nullable Fault fault);
}
