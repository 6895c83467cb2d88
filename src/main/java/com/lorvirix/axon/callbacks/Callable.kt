package com.lorvirix.axon.callbacks

/**
 * General callable.
 */

internal interface Callable {
    /**
     * Simply calls something
     */
    fun call()
}
