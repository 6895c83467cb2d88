/*
 * Stand-in for the app's backend (see StubServer.kt): the Google Fit upload routes. A logged-in
 * account gets an upload token (routes/healthDataUploadToken); records POSTed with that token as
 * bearer to account/<id>/c_health_data are stored for the account in objects("c_health_data").
 * A record of the same type, period, source and device as a stored one is a duplicate-key fault.
 */
package com.lorvirix.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject

fun StubServer.registerHealthRoutes() {
    // token -> account id, kept under this area's own top-level key
    fun tokens(): JsonObject = data.getAsJsonObject("healthDataUploadTokens")
            ?: JsonObject().also { data.add("healthDataUploadTokens", it) }

    route("GET", "routes/healthDataUploadToken") { req ->
        val accountId = req.requireAccount().get("_id").asString
        val token = token()
        tokens().addProperty(token, accountId)
        json(JsonObject().apply {
            addProperty("object", "result")
            addProperty("data", token)
        })
    }

    route("POST", "account/([0-9a-f]{24})/c_health_data") { req ->
        val accountId = req.groups[0]
        val bearer = req.header("Authorization")?.removePrefix("Bearer ")
        if (bearer == null || tokens().get(bearer)?.asString != accountId) {
            throw StubFault(403, "kAccessDenied", "cortex.accessDenied.token", "Invalid upload token.", path = req.path)
        }
        val records = req.bodyElement.takeIf { it.isJsonArray }?.asJsonArray
                ?: throw StubFault(400, "kValidationError", "cortex.invalidArgument.validation", "An array of records is expected.")
        val stored = objects("c_health_data")
        val keys = listOf("c_type", "c_start_date", "c_end_date", "c_source_name", "c_device_uid")
        fun key(o: JsonObject) = keys.map { o.get(it)?.takeIf { v -> !v.isJsonNull }?.asString }
        val faults = JsonArray()
        val created = mutableListOf<JsonObject>()
        records.forEachIndexed { index, element ->
            val record = element.asJsonObject
            val missing = listOf("c_type", "c_start_date", "c_end_date", "c_value").filter { record.get(it)?.isJsonNull != false }
            val duplicate = stored.map { it.asJsonObject }.any { it.get("c_account")?.asString == accountId && key(it) == key(record) }
            val fault = when {
                missing.isNotEmpty() -> listOf("kRequired", "cortex.invalidArgument.required", "Missing ${missing.joinToString()}.")
                duplicate -> listOf("kDuplicateKey", "cortex.conflict.duplicateKey", "Duplicate value for unique index.")
                else -> null
            }
            if (fault != null) {
                faults.add(JsonObject().apply {
                    addProperty("object", "fault")
                    addProperty("code", fault[0])
                    addProperty("errCode", fault[1])
                    addProperty("message", fault[2])
                    addProperty("path", "c_health_data[$index]")
                })
            } else {
                created.add(record.deepCopy().apply {
                    addProperty("_id", newId())
                    addProperty("object", "c_health_data")
                    addProperty("c_account", accountId)
                    addProperty("created", now())
                }.also { stored.add(it) })
            }
        }
        if (faults.size() > 0) {
            json(JsonObject().apply {
                addProperty("object", "fault")
                addProperty("code", "kValidationError")
                addProperty("errCode", "cortex.invalidArgument.validation")
                addProperty("message", "${faults.size()} of ${records.size()} records not stored.")
                addProperty("reason", null as String?)
                addProperty("path", req.path)
                add("faults", faults)
            }, 400)
        } else {
            list(created)
        }
    }
}
