/*
 * Fetches the org's public info with a blocking call on the IO dispatcher. On success it copies
 * _id, bundleVersion and schemasETag into the shared session, where the org fetch's id comparison
 * reads orgId. Any exception, including a failed parse or cast, is logged and wrapped as an Error.
 */
package com.lorvirix.cortex.api.commands.org

import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetOrgPublicInfoCommand(private val commandHelper: CommandHelper) {

	suspend fun execute(): CortexResult<JsonObject> {
		return withContext(Dispatchers.IO) {

			try {
				// The blocking execute runs inside the IO context set up above.
				val response = commandHelper.api.getPublicOrgInfoWithCallback("").execute()
				with(commandHelper) {
					// If the helper yields a fault, that fault becomes the Error. Otherwise the
					// body is read and its fields are stored.
					faultHelper.tryExtractFault(response)?.let {
						CortexResult.Error(it)
					} ?: kotlin.run {
						val result = response.body()!!
						sessionInfo.orgId = cortexParser.parse(result, "_id", ObjectId::class.java) as ObjectId
						sessionInfo.bundleVersion = cortexParser.parse(result, "bundleVersion", String::class.java) as String
						sessionInfo.schemasETag = cortexParser.parse(result, "schemasETag", String::class.java) as String
						CortexResult.Success(result)
					}
				}
			} catch (t: Exception) {
				with(commandHelper) {
					Log.e("#NET#", ">>> onFailure ${this::class.java}", t)
					CortexResult.Error(faultHelper.createFault(t))
				}
			}
		}
	}

}
