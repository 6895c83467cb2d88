/*
 * Changes the account password by sending the current and new passwords in a JSON body, then
 * enqueuing the call and reporting its outcome through the wrapped FaultCallback.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class UpdatePasswordCommand(val commandHelper: CommandHelper) {

    fun execute(
        currentPassword: String,
        newPassword: String,
        callback: FaultCallback
    ) {
        val body = JsonObject()
        body.addProperty("current", currentPassword)
        body.addProperty("password", newPassword)

        commandHelper.api.updatePassword(body)
            .enqueue(commandHelper.wrapCallback(callback))
    }
}
