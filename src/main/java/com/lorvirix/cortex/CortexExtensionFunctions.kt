/*
 * Classifies a fault as a lost user session when it has any of five session codes, or has
 * kNotFound with an errCode naming a missing account.
 */
package com.lorvirix.cortex

import com.lorvirix.cortex.model.Fault

fun Fault.invalidUserSession(): Boolean =
        code == "kSessionExpired"
                || code == "kNotLoggedIn"
                || code == "kLoggedInElsewhere"
                || code == "kTokenExpired"
                || code == "kAccountLocked"
                || (code == "kNotFound"
                && errCode == "cortex.notFound.account")
