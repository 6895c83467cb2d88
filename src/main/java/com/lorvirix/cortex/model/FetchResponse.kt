/*
 * Carries an optional result of type S and an optional fault of type F.
 */
package com.lorvirix.cortex.model

class FetchResponse<S, F>(val data: S? = null, val fault: F? = null)
