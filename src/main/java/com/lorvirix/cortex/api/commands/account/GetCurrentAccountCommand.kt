/*
 * Fetches the signed-in account on the IO dispatcher, parses it and returns it as
 * CortexResult.Success, with any failure returned as an Error carrying a Fault. When the fetched
 * account differs from the session's current user, the session is updated and a login event is
 * broadcast.
 */
package com.lorvirix.cortex.api.commands.account

import android.util.Log
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.contextobjects.Account
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetCurrentAccountCommand(val commandHelper: CommandHelper,
                               val notificationBus: NotificationBus) {

    suspend fun execute() : CortexResult<Account> = withContext(Dispatchers.IO) {
        fetchAccount()
    }

    private fun fetchAccount() : CortexResult<Account> {
        try {
            val response = commandHelper.api.currentAccount().execute()

            if (response.isSuccessful) {
                val accountJson = response.body()
                if (accountJson != null) {
                    val account = commandHelper.cortexParser.createObjectInstance(accountJson) as Account

                    // Only a changed account replaces the session user, runs the
                    // fingerprint-and-key check on the raw JSON and broadcasts login, so
                    // refetching the same account triggers no event.
                    if (account != commandHelper.sessionInfo.currentUser) {
                        commandHelper.sessionInfo.currentUser = account
                        commandHelper.checkForFingerprintAndKey(accountJson)
                        notificationBus.broadcastLoginEvent()
                    }
                    return CortexResult.Success<Account>(account)
                } else {
                    return CortexResult.Error(commandHelper.faultHelper.tryExtractFault(response))
                }
            } else {
                return CortexResult.Error(commandHelper.faultHelper.tryExtractFault(response))
            }
        }
        catch (e: Exception) {
            // Any exception, including a failed cast to Account, is logged and returned as an
            // Error.
            Log.e("#NET#", ">>> onFailure " + GetCurrentAccountCommand::class.java.toString(), e)
            return CortexResult.Error(commandHelper.faultHelper.createFault(e))
        }
    }

}
