/*
 * Callback that hands the caller a single boolean success flag.
 */
package com.lorvirix.cortex.callbacks;

public interface BooleanCallback {
    void call(boolean success);
}
