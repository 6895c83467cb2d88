/*
 * Each call creates a new AxonUtils2 and returns whatever its assertDebugMode returns.
 */
package com.lorvirix.axon.utils

/**
 * Static form of AxonUtils2.assertDebugMode for callers without an AxonUtils2 instance.
 */
object AxonUtils {
    @JvmStatic
    fun assertDebugMode(errorMessage: String) = AxonUtils2().assertDebugMode(errorMessage)
}
