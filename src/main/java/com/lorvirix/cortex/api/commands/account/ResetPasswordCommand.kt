/*
 * Completes a password reset by sending the reset token and the new password as a JSON body, with
 * the outcome delivered asynchronously through the wrapped FaultCallback.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class ResetPasswordCommand(val commandHelper: CommandHelper) {

    fun execute(
        token: String,
        password: String,
        callback: FaultCallback
    ) {
        val body = JsonObject()
        body.addProperty("token", token)
        body.addProperty("password", password)

        commandHelper.api.resetPassword(body)
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
