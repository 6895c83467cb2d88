package com.lorvirix.cortex.api

/**
 * defines simple helper for [LogLevel]
 */

enum class LogLevel {
    NONE,
    BASIC,
    HEADERS,
    HEADERS_AND_ARGS,
    FULL;

    /**
     * Every level except NONE enables logging.
     */
    fun log(): Boolean {
        return this != NONE
    }
}
