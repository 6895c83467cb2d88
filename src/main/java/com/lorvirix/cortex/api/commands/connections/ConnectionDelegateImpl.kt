/*
 * Implements ConnectionDelegate by looking up the matching connection command in Koin on each call
 * and handing the arguments straight to it. The delegate keeps no state between calls: each method
 * resolves its command afresh, and results come back only through the callback that command
 * enqueues. Lookups by id and by token share GetConnectionCommand, and both thumbnail methods use
 * commands that download an image.
 */
package com.lorvirix.cortex.api.commands.connections

import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.delegates.ConnectionDelegate
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.core.KoinComponent

class ConnectionDelegateImpl : ConnectionDelegate, KoinComponent {

    override fun createConnection(context: String, objectId: ObjectId, targets: Targets, callback: FaultCallback) {
        getKoin().get<CreateConnectionCommand>().execute(context, objectId, targets, callback)
    }

    override fun removeConnection(connectionId: ObjectId, callback: FaultCallback) {
        getKoin().get<RemoveConnectionCommand>().execute(connectionId, callback)
    }

    /**
     * Returns the generic LorvirixResponse for connections on one object, not parsed Connection
     * objects.
     */
    override fun listConnections(pluralContext: String, objectId: ObjectId, parameters: APIParameters, callback: ObjectFaultCallback<LorvirixResponse>) {
        getKoin().get<ListConnectionsCommand>().execute(pluralContext, objectId, parameters, callback)
    }

    /**
     * This overload takes no context or object id, and its callback receives a list of Connection
     * objects rather than a raw response.
     */
    override fun listConnections(parameters: APIParameters, callback: ObjectsListCallback<Connection>) {
        getKoin().get<ListConnectionsCommand>().execute(parameters, callback)
    }

    override fun acceptConnection(token: String, callback: FaultCallback) {
        getKoin().get<AcceptConnectionCommand>().execute(token, callback)
    }

    override fun rejectConnection(token: String, callback: FaultCallback) {
        getKoin().get<RejectConnectionCommand>().execute(token, callback)
    }

    override fun getConnectionById(connectionId: ObjectId, parameters: APIParameters, callback: ObjectFaultCallback<Connection>) {
        // The ObjectId is turned into its string form so it fills the same argument that a token
        // fills in getConnectionByToken below.
        getKoin().get<GetConnectionCommand>().execute(connectionId.stringRepresentation(), parameters, callback)
    }

    override fun getConnectionByToken(token: String, parameters: APIParameters?, callback: ObjectFaultCallback<Connection>) {
        // Parameters may be null here, unlike in getConnectionById, and the command then sends no
        // query string.
        getKoin().get<GetConnectionCommand>().execute(token, parameters, callback)
    }

    override fun getConnectionCreatorThumbnail(tokenOrId: String, callback: BitmapCallbackBlock) {
        // The creator and target thumbnails take the same token-or-id string and differ only in
        // the route their commands build.
        getKoin().get<GetConnectionCreatorThumbnailCommand>().execute(tokenOrId, callback)
    }

    override fun getConnectionTargetThumbnail(tokenOrId: String, callback: BitmapCallbackBlock) {
        getKoin().get<GetConnectionTargetThumbnailCommand>().execute(tokenOrId, callback)
    }

}
