package com.lorvirix.cortex.api.commands.invite

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * A command class to invite a team to an object using the team ID.
 *
 * @property commandHelper The command helper object to assist with command execution.
 */
class InviteByTeamIdCommand(private val commandHelper: CommandHelper) {

    /**
     * Executes the command to invite a team to an object using the team ID.
     *
     * @param teamId The ID of the team to invite.
     * @param context The pluralized cortex object context, where the object's permissions will be applied.
     * @param objectId The ID of the object to associate the team with.
     * @param accessLevel The access level to be applied.
     * @param roles A list of roles whose IDs are applied to the target.
     * @param autoAccept A flag indicating whether to automatically accept the invite.
     * @param callback The callback to be executed on completion.
     */
    fun execute(
        teamId: ObjectId,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        roles: List<AccountRole>?,
        autoAccept: Boolean?,
        callback: FaultCallback
    ) {
        // Null roles send no roles block, but an empty list still sends {"roles":[]}. Each role
        // adds only its ID string; two roles give {"roles":["<id1>","<id2>"]}.
        val rolesObj = if (roles != null) {
            val rolesArray = JsonArray()
            roles.forEach { it: AccountRole ->
                rolesArray.add(commandHelper.gson.toJsonTree(it.id.stringRepresentation()))
            }
            val roleObject = JsonObject()
            roleObject.add("roles", rolesArray)
            roleObject
        } else null
        // The roles block goes in the slot that the account invite uses for its name block.
        val target: JsonObject =
            Targets.createTargets(
                ConnectTarget.createTarget(
                    "team",
                    teamId,
                    accessLevel,
                    rolesObj,
                    autoAccept
                )
            ).apiFormat()
        // The context is transformed inline here, not held in a local as in the other invite
        // commands.
        commandHelper.api.createConnection(
            commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(context),
            objectId.stringRepresentation(),
            target
        ).enqueue(commandHelper.wrapCallback(callback))
    }
}
