/*
 * Plain holder with no logic: warning and suggestions may each be null, whatever isValid is.
 */
package com.lorvirix.axon.response

/**
 * The data of routes/password_strength: whether the password is strong enough and, if not, why.
 */
class PasswordResponse(val isValid: Boolean, val feedback: Feedback) {
    class Feedback(val warning: String?, val suggestions: List<String>?)
}
