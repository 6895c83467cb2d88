/*
 * Posts health records to the backend's per-account c_health_data endpoint in batches. It
 * authenticates with an upload token that is cached in preferences or fetched from a cortex route.
 * write runs on the IO dispatcher, gets the token, then calls upload with up to 250 records at a
 * time and clears each sent batch from the caller's list until the list is empty or the coroutine
 * is cancelled. upload builds the URL from the cortex API URL and the current user id, sends the
 * JSON with client key and bearer headers, and maps the reply to a Fault or null.
 * isDuplicatedKeyError walks nested faults in that reply.
 */
package com.lorvirix.axon.managers.uploader.gfit

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.lorvirix.axon.managers.uploader.gfit.model.HealthDataType
import com.lorvirix.axon.managers.uploader.gfit.model.HealthRecord
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

class GoogleFitDataWriter(
        private val cortex: MdCortex,
        private val httpClient: OkHttpClient,
        private val preferences: GoogleFitPreferences,
        private val cortexUtils: CortexUtils,
        private val cortexParser: CortexParser,
        private val axonUtils: AxonUtils2
) {

    companion object {
        /**
         * Largest number of records sent in one request; write slices its list into chunks of this
         * size.
         */
        const val MAX_SAMPLES_UPLOAD = 250
        const val TAG = "GoogleFitUploader"
        const val FORWARD_SLASH = "/"
        const val FAULTS_KEY = "faults"
        const val CODE_KEY = "code"
        const val DUPLICATED_KEY_ERROR = "kDuplicateKey"
        const val C_HEALTH_DATA = "c_health_data"
    }

    private val gson = Gson()

    /**
     * Throws rather than returning null when there is no current user, so write and upload stop
     * before caching a token or building a URL.
     */
    private fun getAccountId(): String {
        return cortex.currentUser?.id?.stringRepresentation() ?: throw RuntimeException("There must be a valid user")
    }

    private fun getApiKey(): String {
        return cortex.appApiKey ?: throw RuntimeException("Api Key cannot be empty!")
    }

    private fun getBaseUrl(): String = cortex.apiUrl

    /**
     * Recurses into a "faults" member or array; an object without "faults" matches when its "code"
     * equals kDuplicateKey, ignoring case. An array matches only if every element matches, so an
     * empty array gives true, and any other element type gives false.
     */
    private fun isDuplicatedKeyError(faultObject: JsonElement): Boolean {
        return when {
            faultObject.isJsonObject -> {
                if (faultObject.asJsonObject.get(FAULTS_KEY) != null) {
                    isDuplicatedKeyError(faultObject.asJsonObject[FAULTS_KEY])
                } else {
                    faultObject.asJsonObject[CODE_KEY].asString.equals(DUPLICATED_KEY_ERROR, true)
                }
            }
            faultObject.isJsonArray -> {
                faultObject.asJsonArray
                        .fold(true) { isDuplicated, nextFault ->
                            isDuplicated and isDuplicatedKeyError(nextFault)
                        }
            }
            else -> false
        }
    }

    /**
     * Returns null on success. A null parse result or an IO or JSON error gives a parse fault, and
     * a missing "object" gives an empty-object fault. When "object" is "fault", a LocalFault is
     * built from the reply's code.
     */
    private fun upload(authToken: String, data: List<HealthRecord>): Fault? {
        val json = HealthRecord.toJsonArray(cortexParser, data).toString()
                .toRequestBody("application/json; charset=utf-8".toMediaTypeOrNull())

        val url = getBaseUrl() + FORWARD_SLASH + "account" + FORWARD_SLASH + getAccountId() + FORWARD_SLASH + C_HEALTH_DATA
        val request = Request.Builder()
                .url(url)
                .post(json)
                .addHeader("Lorvirix-Client-Key", getApiKey())
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Bearer " + authToken)
                .build()

        return try {
            val response: Response = httpClient.newCall(request).execute()
            // use closes the response after parsing; gson returns null for an empty body, which
            // takes the elvis branch.
            val jResponse = response.use { gson.fromJson(it.body!!.charStream(), JsonObject::class.java) }
                    ?: return axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null)

            return when {
                jResponse["object"] == null -> axonUtils.createLegacyAxonFault("FAULT_EMPTY_OBJECT")
                jResponse["object"]?.asString.equals("fault", true) -> {
                    // Duplicate key faults get a fixed message in place of the server's message.
                    if (isDuplicatedKeyError(jResponse)) {
                        LocalFault.createLocalFault(jResponse[CODE_KEY].asString, "Duplicate value for unique index.", null)
                    } else {
                        LocalFault.createLocalFault(jResponse[CODE_KEY].asString, jResponse["message"].asString, null)
                    }
                }
                else -> null
            }
        } catch (e: IOException) {
            Log.e(TAG, "Exception while uploading google fit data: ", e)
            axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null)
        } catch (e: JsonParseException) {
            Log.e(TAG, "Exception while uploading google fit data: ", e)
            axonUtils.createLegacyAxonFault("FAULT_PARSE_ERROR", null)
        }
    }

    /**
     * Returns the "data" string from the healthDataUploadToken route, or null when the call fails,
     * returns null, or the body has no "data".
     */
    suspend fun fetchToken(): String? {
        val route = cortexUtils.routeFromComponents("routes", "healthDataUploadToken")
        return when (val result = cortex.get(route, null)) {
            is CortexResult.Success -> {
                val response = result.data
                val jResponse = axonUtils.getJSonObjectFromResponseBody(response)
                jResponse?.let { res -> res["data"]?.let { it.asString } }
            }
            is CortexResult.Error, null -> {
                Log.e(TAG, "Couldn't get auth token for uploading google fit data.")
                return null
            }
        }
    }

    suspend fun write(dataType: HealthDataType, data: MutableList<HealthRecord>) {
        withContext(Dispatchers.IO) {
            // The token is cached per account id and fetched only when absent, then saved; if
            // neither source yields one, write returns without uploading and leaves data
            // untouched.
            val token = preferences.getToken(getAccountId())
                    ?: fetchToken()?.also {
                        preferences.saveToken(getAccountId(), it)
                    }
                    ?: return@withContext
            // Uploads in batches, removing each sent batch from data
            var nextBatch = data.take(MAX_SAMPLES_UPLOAD)

            while (data.isNotEmpty()) {
                // Only a kValidationError fault is logged; any returned fault still lets the batch
                // be dropped below.
                val fault = upload(token, nextBatch)

                if (fault?.code?.equals("kValidationError", true) == true) {
                    Log.w(TAG, "Google fit data not uploaded ${fault?.message}")
                }

                // Removes the sent batch from the caller's list, so it ends empty; for example,
                // 600 records go out as 250, 250 and 100.
                data.subList(0, nextBatch.size).clear()
                nextBatch = data.take(MAX_SAMPLES_UPLOAD)

                // Checked after each batch, so cancellation stops between requests and leaves
                // unsent records in data.
                if (!isActive) return@withContext
            }

            Log.d(TAG, "Data batch upload completed for data type: $dataType")
        }
    }
}
