package com.lorvirix.cortex.api.commands.invite

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * This class is a command for inviting a user to an object via email.
 *
 * @property commandHelper The CommandHelper object used to communicate with the API.
 */
class InviteByEmailCommand(private val commandHelper: CommandHelper) {

    /**
     * This function executes the command to invite a user to an object via email.
     *
     * @param email The email address of the user to invite.
     * @param inviteeFirstName The first name of the user to invite.
     * @param inviteeLastName The last name of the user to invite.
     * @param context The pluralized cortex object context, where the object's permissions will be applied.
     * @param objectId The id of the object to associate the account with.
     * @param accessLevel The access level to be applied.
     * @param callback The callback to be executed on completion.
     */
    fun execute(
        email: String,
        inviteeFirstName: String?,
        inviteeLastName: String?,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        callback: FaultCallback
    ) {
        // The context must be transformed the same way as in the other invite commands, or the
        // request path will not match the API.
        val transformedContext =
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context)
        // Unlike the account and team invites, the names are passed separately and either may be
        // null. No autoAccept flag is sent.
        val target: JsonObject =
            Targets.createTargets(
                ConnectTarget.createTarget(
                    email,
                    inviteeFirstName,
                    inviteeLastName,
                    accessLevel
                )
            ).apiFormat()
        // Only enqueued, so execute returns at once and success or failure reaches the caller only
        // through the wrapped callback.
        commandHelper.api.createConnection(
            transformedContext,
            objectId.stringRepresentation(),
            target
        ).enqueue(commandHelper.wrapCallback(callback))
    }
}
