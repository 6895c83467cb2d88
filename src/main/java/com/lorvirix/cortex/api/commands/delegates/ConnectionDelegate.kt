package com.lorvirix.cortex.api.commands.delegates

import com.lorvirix.cortex.LorvirixResponse
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * All methods return nothing and report through callbacks. getConnectionByToken accepts null
 * parameters, but getConnectionById and both listConnections overloads require them. The two
 * listConnections overloads also differ in result: one delivers a list of Connection objects, the
 * other a raw LorvirixResponse for a single object's connections. The thumbnail methods take a
 * token or an ID as the same plain String.
 */
interface ConnectionDelegate {

    /**
     * Accepts a connection with the specified connection token.
     *
     * @param token The connection token to accept.
     * @param callback A FaultCallback object to be invoked when the request is complete.
     */
    fun acceptConnection(token: String, callback: FaultCallback)

    /**
     * Creates a connection between a Cortex object and the given targets.
     *
     * @param context The plural context of the object, where the object's permissions will be applied
     * @param objectId The ID of the object to associate the targets with
     * @param targets A Targets object describing the targets to connect
     * @param callback A FaultCallback object to be invoked when the request is complete.
     */
    fun createConnection(
        context: String,
        objectId: ObjectId,
        targets: Targets,
        callback: FaultCallback
    )

    /**
     * Retrieves a connection with the specified connection ID.
     *
     * @param connectionId The ObjectId object representing the connection ID.
     * @param parameters Parameters to pass to the API.
     * @param callback An ObjectFaultCallback object to be invoked when the request is complete.
     */
    fun getConnectionById(
        connectionId: ObjectId,
        parameters: APIParameters,
        callback: ObjectFaultCallback<Connection>,
    )

    /**
     * Retrieves a connection with the specified connection token.
     *
     * @param token The connection token.
     * @param parameters Parameters to pass to the API.
     * @param callback An ObjectFaultCallback object to be invoked when the request is complete.
     */
    fun getConnectionByToken(
        token: String,
        parameters: APIParameters?,
        callback: ObjectFaultCallback<Connection>
    )

    /**
     * Retrieves the thumbnail photo for a specified connection creator.
     *
     * @param tokenOrId The token or ID identifying the connection.
     * @param callback A BitmapCallbackBlock object to be invoked when the request is complete. Will return the created Bitmap.
     */
    fun getConnectionCreatorThumbnail(tokenOrId: String, callback: BitmapCallbackBlock)

    /**
     * Retrieves the thumbnail photo for a specified connection target.
     *
     * @param tokenOrId The token or ID identifying the connection.
     * @param callback A BitmapCallbackBlock object to be invoked when the request is complete. Will return the created Bitmap.
     */
    fun getConnectionTargetThumbnail(tokenOrId: String, callback: BitmapCallbackBlock)

    /**
     * Retrieves a list of connections.
     *
     * @param parameters Parameters to pass to the API.
     * @param callback An ObjectsListCallback object to be invoked when the request is complete. Will return a List of Connection Objects.
     */
    fun listConnections(parameters: APIParameters, callback: ObjectsListCallback<Connection>)

    /**
     * Retrieves the connections of a Cortex object.
     *
     * @param pluralContext The plural context of the object.
     * @param objectId The ID of the object whose connections are listed.
     * @param parameters Parameters to pass to the API.
     * @param callback An ObjectFaultCallback object to be invoked when the request is complete.
     */
    fun listConnections(
        pluralContext: String,
        objectId: ObjectId,
        parameters: APIParameters,
        callback: ObjectFaultCallback<LorvirixResponse>
    )

    /**
     * Rejects a connection with the specified connection token.
     *
     * @param token The connection token to reject.
     * @param callback A FaultCallback object to be invoked when the request is complete.
     */
    fun rejectConnection(token: String, callback: FaultCallback)

    /**
     * Removes a connection with the given connection ID.
     *
     * @param connectionId ID of the connection to remove
     * @param callback A FaultCallback object to be invoked when the request is complete.
     */
    fun removeConnection(connectionId: ObjectId, callback: FaultCallback)
}
