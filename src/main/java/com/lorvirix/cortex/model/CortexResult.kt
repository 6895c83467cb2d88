package com.lorvirix.cortex.model

/**
 * CortexResult is a generically typed data type that can either be a Success or an Error. It is used extensively throughout the library as a way for the SDK to return data or an error without throwing an exception.
 */
sealed class CortexResult<out T> {
    data class Success<out T> (val data: T): CortexResult<T>()
    /**
     * Nothing makes Error a subtype of CortexResult<T> for any T. The fault may be null.
     */
    data class Error(val fault: Fault?): CortexResult<Nothing>()
}
