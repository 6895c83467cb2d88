/*
 * Exception holding an optional Fault whose message becomes the exception's message.
 */
package com.lorvirix.axon.utils

import com.lorvirix.cortex.model.Fault

class JsonParseException(pojo: Fault?) : Exception(pojo?.message) {
    val fault = pojo
}
