/*
 * Callback given bytes written so far, total size, and completion.
 */
package com.lorvirix.cortex.api;

public interface ProgressListener {

    float update(long bytesWritten, long totalSize, boolean done);
}
