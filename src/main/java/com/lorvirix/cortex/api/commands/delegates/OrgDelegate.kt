package com.lorvirix.cortex.api.commands.delegates

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * updateOrg alone takes a callback; the fetches suspend. getBundle's result can itself be null, so
 * callers must handle null as well as a fault inside a result.
 */
interface OrgDelegate {
    /**
     * Update the Org
     *
     * @param orgId    ObjectId
     * @param body     Org (Mutable Props)
     * @param callback callback invoked with the updated Org or a fault
     */
    fun updateOrg(
        orgId: ObjectId,
        body: Body,
        callback: ObjectFaultCallback<Org>
    )

    /**
     * Fetch Org object
     *
     * @param orgId      ObjectId
     * @param parameters additional parameters
     * @return CortexResult<Org>
     */
    suspend fun getOrg(
        orgId: ObjectId,
        parameters: APIParameters
    ): CortexResult<Org>


    /**
     * Fetches the org bundle for the given version.
     *
     * @param bundleVersion
     * @return CortexResult<JsonObject>
     */
    suspend fun getBundle(bundleVersion: String): CortexResult<JsonObject>?

    /**
     * Fetch Public Org Info
     *
     * @return CortexResult containing the public org info
     */
    suspend fun getPublicOrgInfo(): CortexResult<JsonObject>

    /**
     * Schemas come back as a raw JsonArray with no model mapping.
     */
    suspend fun getOrgSchemas(): CortexResult<JsonArray>
}
