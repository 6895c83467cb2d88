/*
 * Fetches the org's schema list with a blocking call on the IO dispatcher and unwraps the array
 * under the body's data field. Unsuccessful responses and empty bodies both become faults taken
 * from the response. Thrown exceptions are logged and wrapped.
 */
package com.lorvirix.cortex.api.commands.org

import android.util.Log
import com.google.gson.JsonArray
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.model.CortexResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetOrgSchemasCommand(
	private val commandHelper: CommandHelper) {

	suspend fun execute(): CortexResult<JsonArray> {
		return withContext(Dispatchers.IO) {
			try {
				val response = commandHelper.api.getOrgSchemasWillCallback().execute()
				if (response.isSuccessful) {
					val result = response.body()
					// A successful response without a body goes to the error branch rather than
					// returning an empty array.
					result?.let {
						CortexResult.Success(
							it.get("data").asJsonArray
						)
					} ?: run {
						CortexResult.Error(
							commandHelper.faultHelper.tryExtractFault(
								response
							)
						)
					}
				} else {
					CortexResult.Error(commandHelper.faultHelper.tryExtractFault(response))
				}
			} catch (t: Exception) {
				Log.e("#NET#", ">>> onFailure ${commandHelper::class.java}", t)
				CortexResult.Error(commandHelper.faultHelper.createFault(t))
			}
		}
	}
}
