/*
 * Declares three ways to invite someone to an object: by account ID, by email or by team ID. Each
 * takes the object's context, ID and access level, and reports only through a FaultCallback.
 */
package com.lorvirix.cortex.api.commands.delegates

import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.AccountRole
import com.lorvirix.cortex.model.primitives.ObjectId

interface InviteDelegate {

    fun inviteByAccountId(
        accountId: ObjectId,
        inviteeFirstName: String,
        inviteeLastName: String,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        autoAccept: Boolean?,
        callback: FaultCallback
    )

    fun inviteByEmail(
        email: String,
        inviteeFirstName: String,
        inviteeLastName: String,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        callback: FaultCallback
    )

    /**
     * roles is non-null here, and only the account and team variants take an autoAccept flag.
     */
    fun inviteByTeamId(
        teamId: ObjectId,
        context: String,
        objectId: ObjectId,
        accessLevel: ACLLevel,
        roles: List<AccountRole>,
        autoAccept: Boolean?,
        callback: FaultCallback
    )
}
