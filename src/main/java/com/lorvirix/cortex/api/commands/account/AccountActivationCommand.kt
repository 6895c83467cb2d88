/*
 * Sends an account activation request carrying the token and an empty JSON body, and reports the
 * outcome through the wrapped fault callback.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

internal class AccountActivationCommand(private val commandHelper: CommandHelper) {

    fun execute(token: String, callback: FaultCallback) {
        commandHelper.api.activateAccount(token, JsonObject()).enqueue(
                commandHelper.wrapCallback(callback))
    }
}
