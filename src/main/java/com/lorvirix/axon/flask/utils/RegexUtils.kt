/*
 * Validates email addresses with Android's built-in pattern, and PINs as exactly the given number
 * of digits.
 */
package com.lorvirix.axon.flask.utils

import android.util.Patterns

class RegexUtils {
    fun isEmailValid(email: String): Boolean {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches()
    }

    fun isPinValid(pin: String, length: Int): Boolean {
        return "^\\d{${length}}\$".toRegex().matches(pin)
    }
}
