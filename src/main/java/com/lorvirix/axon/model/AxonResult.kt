/*
 * Outcome type: Success carries data, Error carries a possibly null Fault.
 */
package com.lorvirix.axon.model

import com.lorvirix.cortex.model.Fault

sealed class AxonResult<out T> {
    data class Success<out T>(val data: T) : AxonResult<T>()
    data class Error(val fault: Fault?) : AxonResult<Nothing>()
}
