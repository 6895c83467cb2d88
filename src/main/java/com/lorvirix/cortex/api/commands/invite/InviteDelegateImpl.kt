/*
 * Implements InviteDelegate by resolving the matching command from Koin on each call and passing
 * the arguments to its execute method unchanged. The command builds the connection target and
 * enqueues the request, so results arrive only through the callback.
 */
package com.lorvirix.cortex.api.commands.invite

import com.lorvirix.cortex.api.commands.delegates.InviteDelegate
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.core.KoinComponent

internal class InviteDelegateImpl : InviteDelegate, KoinComponent {

    override fun inviteByAccountId(
        accountId: ObjectId,
        inviteeFirstName: String,
        inviteeLastName: String,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        autoAccept: Boolean?,
        callback: FaultCallback
    ) {
        // The command is resolved only when this method runs, so Koin must hold a definition for
        // InviteByAccountIdCommand by then, or get throws.
        val cmd: InviteByAccountIdCommand = getKoin().get()
        // Both names are non-null here, so the command's null check always passes and the target
        // always carries a name object.
        cmd.execute(
            accountId,
            inviteeFirstName,
            inviteeLastName,
            context,
            objectId,
            accessLevel,
            autoAccept,
            callback
        )
    }

    override fun inviteByEmail(
        email: String,
        inviteeFirstName: String,
        inviteeLastName: String,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        callback: FaultCallback
    ) {
        val cmd: InviteByEmailCommand = getKoin().get()
        cmd.execute(email, inviteeFirstName, inviteeLastName, context, objectId, accessLevel, callback)
    }

    override fun inviteByTeamId(
        teamId: ObjectId,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        roles: List<AccountRole>,
        autoAccept: Boolean?,
        callback: FaultCallback
    ) {
        val cmd: InviteByTeamIdCommand = getKoin().get()
        cmd.execute(teamId, context, objectId, accessLevel, roles, autoAccept, callback)
    }
}
