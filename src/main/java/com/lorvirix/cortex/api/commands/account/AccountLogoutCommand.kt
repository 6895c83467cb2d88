/*
 * Logs the user out by posting an empty JSON body to the logout endpoint on the IO dispatcher and
 * returns the extracted Fault, or null on success.
 */
package com.lorvirix.cortex.api.commands.account

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AccountLogoutCommand(val sessionInfo: SessionInfo,
                           val api: LorvirixApi,
                           val faultHelper: FaultHelper) {

    suspend fun execute() : Fault? {
        try {
            val fault = withContext(Dispatchers.IO) {
                val response = api.logout(JsonObject()).execute()
                faultHelper.tryExtractFault(response)
            }

            // Session cleanup runs only when no fault was extracted, so a rejected logout leaves
            // local state untouched.
            if (fault == null) {
                sessionInfo.cleanUpLoggedOutUserAndNotify()
            }

            return fault
        }
        catch (e : Exception) {
            // Failures in the call or in cleanup become a Fault rather than propagating.
            return faultHelper.createFault(e)
        }
    }
}
