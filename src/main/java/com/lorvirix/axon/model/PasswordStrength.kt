/*
 * Result of a password check: validity, optional warning, suggestions and fault.
 */
package com.lorvirix.axon.model

import com.lorvirix.cortex.model.Fault

class PasswordStrength(val isValid: Boolean, val warning: String? = null, val suggestions: List<String>? = null, val fault: Fault? = null)
