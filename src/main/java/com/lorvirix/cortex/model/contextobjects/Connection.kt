/*
 * Holds one connection between accounts. updateWithAttributes reads target, numeric state, context
 * reference, token and expiry after the superclass fields. updateWithConnection merges another
 * Connection in, copying each non-null incoming value, including the inherited objectDefinition,
 * creator, created and access, and keeping the current value on null. Account.isConnectedWith
 * reads context, and Account.sentInviteTo reads state and target.
 */
package com.lorvirix.cortex.model.contextobjects

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.model.ConnectionState
import com.lorvirix.cortex.model.ConnectionTarget
import com.lorvirix.cortex.model.primitives.Reference
import java.util.Date

/**
 * A connection between two accounts
 */
class Connection(attributes: JsonObject, cortexParser: CortexParser) :
        ObjectInstance(attributes, cortexParser) {
    /**
     * Account.sentInviteTo compares its targetedId when checking pending invites.
     */
    var target: ConnectionTarget? = null
    var state: ConnectionState? = null
    var context: Reference? = null
    var token: String? = null
    var expiresAt: Date? = null
    /**
     * Neither update method here sets or merges thumbnail, so it holds only what a caller assigns.
     */
    var thumbnail: Bitmap? = null

    override fun updateWithAttributes(attributes: JsonObject, cortexParser: CortexParser) {
        super.updateWithAttributes(attributes, cortexParser)
        target = cortexParser.parse(attributes, "target", ConnectionTarget::class.java)

        val stateInt = cortexParser.parse(attributes, "state", Int::class.java)
        // The integer state is mapped through ConnectionState.getConnectionState.
        state = ConnectionState.getConnectionState(stateInt!!)

        context = cortexParser.parse(attributes, "context", Reference::class.java)
        token = cortexParser.parse(attributes, "token", String::class.java)
        expiresAt = cortexParser.parse(attributes, "expiresAt", Date::class.java)
    }

    internal fun updateWithConnection(updatedConnection: Connection) {
        // Internal visibility limits callers to this module, and fields that arrive as null here
        // leave this instance unchanged.
        objectDefinition = if (updatedConnection.objectDefinition != null) {
            updatedConnection.objectDefinition
        } else objectDefinition

        creator = if (updatedConnection.creator != null) {
            updatedConnection.creator
        } else creator

        created = if (updatedConnection.created != null) {
            updatedConnection.created
        } else created

        target = if (updatedConnection.target != null) {
            updatedConnection.target
        } else target

        state = if (updatedConnection.state != null) {
            updatedConnection.state
        } else state

        context = if (updatedConnection.context != null) {
            updatedConnection.context
        } else context

        token = if (updatedConnection.token != null) {
            updatedConnection.token
        } else token

        expiresAt = if (updatedConnection.expiresAt != null) {
            updatedConnection.expiresAt
        } else expiresAt

        access = if (updatedConnection.access != null) {
            updatedConnection.access
        } else access
    }
}
