/*
 * Throws AssertionError with the given message when a reference is null, otherwise returns true.
 */
package com.lorvirix.axon.utils

/**
 * Non case-specific assertion helper class.
 */
object AxonAssert {

    @JvmStatic
    fun existsOrThrow(reference: Any?, message: String = "You cannot pass null here."): Boolean {
        reference ?: throw AssertionError(message)
        return true
    }
}
