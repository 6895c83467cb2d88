/*
 * Loads a localized bundle in two steps: it fetches the org's public info, reads its locale, then
 * requests bundles/<locale>/<version>. If the info call fails, its Error is returned unchanged and
 * no bundle request is made. The bundle request uses Retrofit's asynchronous enqueue, bridged into
 * a suspend function. Whichever Retrofit callback fires resumes the coroutine with a Success or an
 * Error.
 */
package com.lorvirix.cortex.api.commands.org

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.model.CortexResult
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class GetOrgBundleCommand(
	private val commandHelper: CommandHelper,
	private val getOrgPublicInfoCommand: GetOrgPublicInfoCommand
) {

	/**
	 * For example, locale "en" and bundleVersion "42" give the path bundles/en/42.
	 */
	suspend fun execute(bundleVersion: String): CortexResult<JsonObject> {
		return when (val orgInfoResult = getOrgPublicInfoCommand.execute()) {
			is CortexResult.Success -> fetchBundle("bundles/${orgInfoResult.data["locale"].asString}/${bundleVersion}")
			is CortexResult.Error -> orgInfoResult
		}
	}

	/**
	 * The path is relative to the API and is passed through as given. The caller stays suspended
	 * until Retrofit invokes onFailure or onResponse.
	 */
	suspend fun fetchBundle(path: String): CortexResult<JsonObject> = suspendCoroutine { continuation ->
		commandHelper.api.fetchBundle(path).enqueue(object : Callback<JsonObject> {

			override fun onFailure(call: Call<JsonObject>, t: Throwable) {
				// Transport-level failures, such as no connection or a timeout, are turned into a
				// fault built from the throwable.
				continuation.resume(CortexResult.Error(commandHelper.faultHelper.createFault(t)))
			}

			override fun onResponse(
				call: Call<JsonObject>,
				response: Response<JsonObject>
			) {
				// A successful status with an empty body also counts as an error, so a Success
				// here always carries a non-null JsonObject.
				if (response.isSuccessful && response.body() != null) {
					continuation.resume(CortexResult.Success(response.body()!!))
				} else {
					continuation.resume(CortexResult.Error(
						commandHelper.faultHelper.tryExtractFault(
							response
						)
					))
				}
			}
		})
	}
}
