/*
 * Callback that receives a requested Bitmap together with the DataSource it came from and a Fault
 * value.
 */
package com.lorvirix.cortex.callbacks;

import android.graphics.Bitmap;

import com.lorvirix.cortex.model.DataSource;
import com.lorvirix.cortex.model.Fault;

/**
 * Callback for bitmap requests.
 */

public interface BitmapCallbackBlock {

    void call(Bitmap receivedBitmap, DataSource dataSource, Fault fault);
}
