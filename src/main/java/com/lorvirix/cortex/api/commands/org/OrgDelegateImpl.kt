/*
 * Implements the org delegate by resolving each command from Koin at call time and forwarding to
 * it. Each call therefore gets whatever instance the Koin module provides. The suspend methods
 * return the command's CortexResult directly. Updating an org reports its outcome through a
 * callback instead.
 */
package com.lorvirix.cortex.api.commands.org

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId
import org.koin.core.KoinComponent
import org.koin.core.get

class OrgDelegateImpl :
	OrgDelegate,
	KoinComponent {

	override suspend fun getBundle(bundleVersion: String): CortexResult<JsonObject> {
		return get<GetOrgBundleCommand>().execute(bundleVersion)
	}

	/**
	 * Parameters are required here, although the command itself accepts null.
	 */
	override suspend fun getOrg(orgId: ObjectId, parameters: APIParameters): CortexResult<Org> {
		return get<GetOrgCommand>().execute(orgId, parameters)
	}

	override suspend fun getOrgSchemas(): CortexResult<JsonArray> {
		return get<GetOrgSchemasCommand>().execute()
	}

	override suspend fun getPublicOrgInfo(): CortexResult<JsonObject> {
		return get<GetOrgPublicInfoCommand>().execute()
	}

	/**
	 * Not suspending: the outcome arrives only through the callback.
	 */
	override fun updateOrg(orgId: ObjectId, body: Body, callback: ObjectFaultCallback<Org>) {
		get<UpdateOrgCommand>().execute(orgId, body, callback)
	}

}
