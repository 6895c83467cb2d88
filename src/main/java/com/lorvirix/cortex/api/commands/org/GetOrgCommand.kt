/*
 * Fetches an org through the generic object fetch on the orgs collection and casts the result to
 * Org. If the fetched id equals the session's org id, the org is also cached as the session's
 * current org. Fetching any other org leaves the session unchanged.
 */
package com.lorvirix.cortex.api.commands.org

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.commands.objects.GetObjectCommand
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

class GetOrgCommand(
	private val sessionInfo: SessionInfo,
	private val getObjectCommand: GetObjectCommand
) {

	/**
	 * The cast assumes the orgs collection yields an Org; a null or any other type throws here.
	 */
	private fun toOrg(objectInstance: ObjectInstance?): CortexResult<Org> {
		with(objectInstance as Org) {
			val orgId = sessionInfo.orgId
			if (orgId != null && orgId == id) {
				sessionInfo.currentOrg = this
			}

			return CortexResult.Success(this)
		}
	}

	/**
	 * Errors from the object fetch pass through unchanged.
	 */
	suspend fun execute(orgId: ObjectId, parameters: APIParameters? = null): CortexResult<Org> {

		return when (val getObjectResult =
			getObjectCommand.execute("orgs", orgId, parameters)) {
			is CortexResult.Success -> toOrg(getObjectResult.data)
			is CortexResult.Error -> getObjectResult
		}
	}
}
