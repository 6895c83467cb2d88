/*
 * Asks the server to resend account verification, enqueuing the call asynchronously and reporting
 * the outcome through the FaultCallback wrapped by CommandHelper.
 */
package com.lorvirix.cortex.api.commands.account

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback

class ResendAccountVerificationCommand(val commandHelper: CommandHelper) {

    fun execute(
        callback: FaultCallback
    ) {
        commandHelper.api.resendAccountVerification()
                .enqueue(commandHelper.wrapCallback(callback))
    }
}
