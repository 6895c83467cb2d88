/*
 * Asks the server to send a password reset for an email address, running the blocking network call
 * on the IO dispatcher and returning whatever Fault the helper extracts from the response.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.model.Fault
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RequestPasswordResetCommand(val api: LorvirixApi, val faultHelper: FaultHelper) {

    suspend fun execute(
        email: String
    ): Fault? = try {
        val body = JsonObject()
        body.addProperty("email", email)

        withContext(Dispatchers.IO) {
            faultHelper.tryExtractFault(api.requestPasswordReset(body).execute())
        }
    } catch (e: Exception) {
        // Any exception thrown while building or sending the request becomes a Fault here instead
        // of propagating to the caller.
        faultHelper.createFault(e)
    }
}
