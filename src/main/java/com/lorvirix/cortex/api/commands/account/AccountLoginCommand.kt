/*
 * Logs an account in by adding device, push and invitation details to the request, sending it on
 * the IO dispatcher, and checking the response for a fault. On success it stores the CSRF token
 * from the headers, then loads object definitions and the org in parallel. Only when both succeed
 * is the account JSON parsed, stored as the session's current user and returned. Every exception,
 * including a missing body or an unset org id, ends up as an Error result and never propagates to
 * the caller.
 */
package com.lorvirix.cortex.api.commands.account

import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

internal class AccountLoginCommand(
        private val commandHelper: CommandHelper,
        private val getOrgCommand: GetOrgCommand,
        private val schemaManager: SchemaManager
) {
    /**
     * This fault is returned when the login succeeded but the parser produced no Account.
     */
    private val parseAccountFault = Fault(javaClass.name, "kError", "Exception while parsing account object", "/", null, null)

    private val job = Job()
    /**
     * Schema and org loading run in this scope, not in the caller's, so they are tied to this
     * command's own Job.
     */
    private val scope = CoroutineScope(Dispatchers.IO + job)

    suspend fun execute(params: JsonObject): CortexResult<Account> {
        val location: JsonObject = params.getAsJsonObject("location") ?: JsonObject()
        location.addProperty("locationName", Build.MODEL)

        if (!commandHelper.sessionInfo.fcmRegid.isNullOrEmpty()) {
            location.addProperty("fcmRegistrationToken", commandHelper.sessionInfo.fcmRegid)
        }

        params.add("location", location)

        if (!commandHelper.sessionInfo.invitationToken.isNullOrEmpty()) {
            params.addProperty("token", commandHelper.sessionInfo.invitationToken)
            // The invitation token is cleared before the request is sent, so it is used at most
            // once even if login then fails.
            commandHelper.sessionInfo.invitationToken = null
        }

        try {
            // This is a blocking call, run on the IO dispatcher.
            val response = withContext(Dispatchers.IO) { commandHelper.api.login(params).execute() }
            commandHelper.faultHelper.tryExtractFault(response)?.let { failResult: Fault ->
                return CortexResult.Error(failResult)
            }

            // The CSRF token has to be stored before the follow-up requests below run, since those
            // requests may need it.
            commandHelper.addCSRFTokenToHeadersIfExistsIn(response.raw().headers)

            // A null body throws here, and the catch below turns that into a fault.
            val jsonAccount = response.body()!!

            // error throws IllegalStateException, and the catch below turns it into a fault as
            // well.
            val orgId = commandHelper.sessionInfo.orgId ?: error("OrgId was not set yet!")
            // Schemas and the org are loaded in parallel; both must succeed before the account is parsed
            val schemasDeferred = scope.async { schemaManager.getObjectDefinitions() }
            val orgDeferred = scope.async { getOrgCommand.execute(orgId) }

            // awaitAll keeps list order, so index 0 holds the schemas and index 1 the org.
            val deferredResult = listOf(schemasDeferred, orgDeferred).awaitAll()
            val schemasResult = deferredResult[0]
            val orgResult = deferredResult[1]

            if (schemasResult is CortexResult.Success && orgResult is CortexResult.Success) {
                val user: Account? = commandHelper.cortexParser.createObjectInstance(jsonAccount) as Account?

                if (user != null) {
                    commandHelper.sessionInfo.currentUser = user
                    commandHelper.checkForFingerprintAndKey(jsonAccount)
                    return CortexResult.Success(user)
                }

                return CortexResult.Error(parseAccountFault)
            } else {
                // The schema fault wins when both calls failed. A null fault only arises if
                // neither result is Success or Error.
                val fault = when {
                    schemasResult is CortexResult.Error -> schemasResult.fault
                    orgResult is CortexResult.Error -> orgResult.fault
                    else -> null
                }

                return CortexResult.Error(fault)
            }
        } catch (ex: Exception) {
            // The exception is logged with its stack trace before it is turned into a fault
            // result.
            Log.e("#NET#", ">>> onFailure " + javaClass.toString(), ex)
            return CortexResult.Error(commandHelper.faultHelper.createFault(ex))
        }
    }
}
