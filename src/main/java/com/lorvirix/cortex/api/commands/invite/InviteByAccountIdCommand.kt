package com.lorvirix.cortex.api.commands.invite

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * This class represents a command to invite an account to an object using the account ID
 *
 * @param commandHelper the command helper used to execute the command
 */
class InviteByAccountIdCommand(private val commandHelper: CommandHelper) {

    /**
     * This method executes the command to invite an account to an object using the account ID
     *
     * @param accountId the account ID of the account to invite
     * @param inviteeFirstName the first name of the invitee
     * @param inviteeLastName the last name of the invitee
     * @param context the pluralized cortex object context, where the object's permissions will be applied
     * @param objectId the id of the object to associate the account with
     * @param accessLevel the access level to be applied
     * @param autoAccept optional flag to automatically accept the invite
     * @param callback the callback to be executed on completion
     */
    fun execute(
        accountId: ObjectId,
        inviteeFirstName: String?,
        inviteeLastName: String?,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        autoAccept: Boolean?,
        callback: FaultCallback
    ) {
        // The plural context is rewritten into an API-compatible path before it goes into the
        // request URL.
        val transformedContext =
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)
        // The name block is built only when both names are present; if either is null, no name is
        // sent at all rather than a partial one. Example: {"name":{"first":"Ann","last":"Lee"}}.
        val name = if (inviteeFirstName != null && inviteeLastName != null) {
            val nameObj = JsonObject()
            nameObj.addProperty("first", inviteeFirstName)
            nameObj.addProperty("last", inviteeLastName)
            val personalInfo = JsonObject()
            personalInfo.add("name", nameObj)
            personalInfo
        } else null
        // The "account" type marks accountId as an account ID; name and autoAccept may each be
        // null here.
        val target: JsonObject =
            Targets.createTargets(
                ConnectTarget.createTarget(
                    "account",
                    accountId,
                    accessLevel,
                    name,
                    autoAccept
                )
            ).apiFormat()
        // The invite is a connection created on the target object, keyed by the transformed
        // context and the object's ID string.
        commandHelper.api.createConnection(
            transformedContext,
            objectId.stringRepresentation(),
            target
        ).enqueue(commandHelper.wrapCallback(callback))
    }
}
