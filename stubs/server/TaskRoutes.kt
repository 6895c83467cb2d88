/*
 * Stand-in for the app's backend (see StubServer.kt): the routes of the study SDK's task manager,
 * response uploader and asset downloader. Task assignments (objects "c_group_tasks"), tasks with
 * their steps and branches ("c_tasks"), task and step responses ("c_task_responses",
 * "c_step_responses") and task assets ("c_task_assets": text "content", or "file", a key of the
 * seed's "files") live in the seed's objects.
 */
package com.lorvirix.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

fun StubServer.registerTaskRoutes() {

    fun refId(o: JsonObject?, name: String): String? =
            o?.get(name)?.takeIf { it.isJsonObject }?.asJsonObject?.get("_id")?.asString
                    ?: o?.get(name)?.takeIf { it.isJsonPrimitive }?.asString

    fun ref(obj: String, plural: String, id: String) = JsonObject().apply {
        addProperty("_id", id)
        addProperty("object", obj)
        addProperty("path", "/$plural/$id")
    }

    fun publicUser(id: String?): JsonObject? = id?.let { findById(objects("c_public_users"), it) }

    // The public user of the request: the c_public_user parameter, else the account's first one.
    fun publicUserIdOf(req: StubRequest, given: String?): String? =
            given?.takeIf { it.isNotEmpty() } ?: req.account?.get("c_public_users")?.let { pu ->
                when {
                    pu.isJsonArray -> pu.asJsonArray.firstOrNull()?.let { if (it.isJsonObject) it.asJsonObject.get("_id")?.asString else it.asString }
                    pu.isJsonObject -> pu.asJsonObject.getAsJsonArray("data")?.firstOrNull()?.asJsonObject?.get("_id")?.asString
                    else -> null
                }
            }

    // A date sent in the server's own form or as yyyy-MM-dd HH:mm:ss Z, in the server's own form.
    fun storedDate(text: String): String = listOf("yyyy-MM-dd'T'HH:mm:ss.SSSZ", "yyyy-MM-dd HH:mm:ss Z")
            .firstNotNullOfOrNull { runCatching { java.text.SimpleDateFormat(it, java.util.Locale.US).parse(text) }.getOrNull() }
            ?.let { formatDate(it) } ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.date", "Not a date: $text")

    // The responses of the public user, of the account, and of the account that owns the public user.
    fun responsesOf(publicUserId: String?, accountId: String?): List<JsonObject> {
        val accounts = setOfNotNull(accountId, refId(publicUser(publicUserId), "c_account"))
        return objects("c_task_responses").map { it.asJsonObject }.filter {
            (publicUserId != null && refId(it, "c_public_user") == publicUserId) || refId(it, "c_account") in accounts
        }
    }

    route("GET", "routes/task_assignments") { req ->
        val studyId = req.query("c_study")
                ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.required", "c_study is required.", path = "c_study")
        val account = req.account
        val publicUserId = publicUserIdOf(req, req.query("c_public_user"))
        if (account == null) {
            if (publicUserId == null) throw StubFault(403, "kNotLoggedIn", "cortex.accessDenied.notLoggedIn", "Not logged in.")
            if (objects("c_public_users").size() > 0 && publicUser(publicUserId) == null) {
                throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No public user $publicUserId.")
            }
        }
        val groupId = refId(publicUser(publicUserId), "c_group")
        val responses = responsesOf(publicUserId, account?.get("_id")?.asString)
        val items = objects("c_group_tasks").map { it.asJsonObject }
                .filter { refId(it, "c_study") == studyId && (groupId == null || refId(it, "c_group") == groupId) }
                .mapNotNull { assignment ->
                    val taskId = refId(assignment, "c_assignment") ?: return@mapNotNull null
                    val task = findById(objects("c_tasks"), taskId) ?: return@mapNotNull null
                    // Sign-up tasks are a public user's: an account has signed up already.
                    if (account != null && task.get("c_type")?.asString == "authentication") return@mapNotNull null
                    val expanded = assignment.deepCopy().apply { add("c_assignment", task.deepCopy()) }
                    val last = responses.filter { refId(it, "c_task") == taskId }
                            .maxByOrNull { (it.get("c_end")?.takeIf { e -> !e.isJsonNull }?.asString ?: "") + it.get("created").asString }
                    JsonObject().apply {
                        add("c_group_task", expanded)
                        add("last_response", last?.deepCopy() ?: JsonNull.INSTANCE)
                    } as JsonElement
                }
        list(items)
    }

    route("GET", "routes/c_public_users/([0-9a-f]{24})/c_task_responses") { req ->
        list(responsesOf(req.groups[0], null).map { it.deepCopy() })
    }

    // The File properties of a step response type, from the schema's "types".
    fun fileProperties(type: String?): Set<String> =
            data.getAsJsonArray("schemas").map { it.asJsonObject }.firstOrNull { it.get("name")?.asString == "c_step_response" }
                    ?.getAsJsonArray("types")?.map { it.asJsonObject }?.firstOrNull { it.get("name")?.asString == type }
                    ?.getAsJsonArray("properties")?.map { it.asJsonObject }?.filter { it.get("type")?.asString == "File" }
                    ?.map { it.get("name").asString }?.toSet() ?: emptySet()

    route("POST", "routes/create_task_response") { req ->
        val body = req.json.getAsJsonObject("c_task_response")
                ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.required", "c_task_response is required.", path = "c_task_response")
        val account = req.account
        val publicUserId = refId(body, "c_public_user")
        if (account == null && publicUserId == null) throw StubFault(403, "kNotLoggedIn", "cortex.accessDenied.notLoggedIn", "Not logged in.")
        val taskId = refId(body, "c_task")
        val task = findById(objects("c_tasks"), taskId)
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No task $taskId.", path = "c_task")
        val id = newId()
        val stamp = now()
        val stepResponses = JsonArray()
        body.getAsJsonArray("c_step_responses")?.forEach { element ->
            val given = element.asJsonObject
            val stepId = refId(given, "c_step")
            task.getAsJsonArray("c_steps")?.firstOrNull { it.asJsonObject.get("_id").asString == stepId }
                    ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.unknownStep", "No step $stepId in task $taskId.", path = "c_step")
            val stepResponse = JsonObject().apply {
                addProperty("_id", newId())
                addProperty("object", "c_step_response")
                addProperty("created", stamp)
                val files = fileProperties(given.get("type")?.asString)
                given.entrySet().filter { it.key.startsWith("c_") || it.key == "type" }.forEach { (key, value) ->
                    // a file ({facet: filename}) gets an upload slot the app then posts the bytes to
                    if (key in files && value.isJsonObject) setFile(uploadSlots, req, "c_step_responses", this, key, value.asJsonObject)
                    else add(key, value)
                }
                add("c_step", ref("c_step", "c_steps", stepId!!))
                add("c_task", ref("c_task", "c_tasks", taskId!!))
                add("c_task_response", ref("c_task_response", "c_task_responses", id))
            }
            objects("c_step_responses").add(stepResponse)
            stepResponses.add(stepResponse)
        }
        val response = JsonObject().apply {
            addProperty("_id", id)
            addProperty("object", "c_task_response")
            addProperty("created", stamp)
            addProperty("updated", stamp)
            add("c_task", ref("c_task", "c_tasks", taskId!!))
            account?.let { add("c_account", ref("account", "accounts", it.get("_id").asString)) }
            publicUserId?.let { add("c_public_user", ref("c_public_user", "c_public_users", it)) }
            refId(body, "c_study")?.let { add("c_study", ref("c_study", "c_studies", it)) }
            refId(body, "c_group")?.let { add("c_group", ref("c_group", "c_groups", it)) }
            body.get("c_uuid")?.let { add("c_uuid", it) }
            // Dates are stored in the server's own form, whatever form they were sent in.
            listOf("c_start", "c_end").forEach { k -> body.get(k)?.let { addProperty(k, storedDate(it.asString)) } }
            addProperty("c_completed", body.get("c_completed")?.asBoolean ?: false)
            addProperty("c_success", body.get("c_success")?.asBoolean ?: false)
            add("c_step_responses", JsonObject().apply {
                addProperty("object", "list")
                add("data", stepResponses)
                addProperty("hasMore", false)
            })
        }
        objects("c_task_responses").add(response)
        json(response)
    }

    fun complete(response: JsonObject, data: JsonObject): JsonObject = response.apply {
        listOf("c_completed", "c_success").forEach { k -> data.get(k)?.let { addProperty(k, it.asBoolean) } }
        addProperty("updated", now())
    }

    route("PUT", "routes/update_public_response") { req ->
        val id = req.json.get("c_task_response")?.asString
        val data = req.json.getAsJsonObject("taskResponseData") ?: JsonObject()
        val response = findById(objects("c_task_responses"), id)
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No task response $id.")
        val publicUserId = data.get("c_public_user")?.asString
        if (publicUserId == null || refId(response, "c_public_user") != publicUserId) {
            throw StubFault(403, "kAccessDenied", "cortex.accessDenied.instanceUpdate", "Not the response's public user.")
        }
        json(complete(response, data))
    }

    route("PUT", "c_task_responses/([0-9a-f]{24})") { req ->
        val account = req.requireAccount()
        val response = findById(objects("c_task_responses"), req.groups[0])
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No task response ${req.groups[0]}.")
        if (refId(response, "c_account") != account.get("_id").asString) {
            throw StubFault(403, "kAccessDenied", "cortex.accessDenied.instanceUpdate", "Not the account's response.")
        }
        json(complete(response, req.json))
    }

    // An asset's bytes: the data file's "files" entry that its "file" names, else its text "content".
    fun assetBytes(asset: JsonObject): ByteArray = asset.get("file")?.let { files[it.asString]?.second }
            ?: asset.get("content").asString.toByteArray(Charsets.UTF_8)

    route("GET", "routes/study_task_assets") { req ->
        val studyId = req.query("c_study")
                ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.required", "c_study is required.", path = "c_study")
        list(objects("c_task_assets").map { it.asJsonObject }.filter { it.get("c_study")?.asString == studyId }.map { asset ->
            val id = asset.get("_id").asString
            val size = assetBytes(asset).size
            JsonObject().apply {
                addProperty("creator", asset.get("c_study").asString)
                addProperty("filename", asset.get("filename").asString)
                addProperty("ETag", asset.get("ETag").asString)
                addProperty("mime", asset.get("mime").asString)
                addProperty("size", size)
                addProperty("location", 4)
                addProperty("storageId", "stub")
                addProperty("name", "content")
                addProperty("state", 2)
                addProperty("object", "facet")
                addProperty("url", orgUrl(req.orgCode) + "routes/study_task_assets/$id/content")
                addProperty("path", "/c_task_assets/$id/content")
                addProperty("stepId", asset.get("stepId").asString)
            }
        })
    }

    // Plain downloads by url carry no client key, as with the storage urls of the real backend.
    route("GET", "routes/study_task_assets/([0-9a-f]{24})/content", open = true) { req ->
        val asset = findById(objects("c_task_assets"), req.groups[0])
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No asset ${req.groups[0]}.")
        bytes(assetBytes(asset), asset.get("mime").asString).apply {
            headers["ETag"] = asset.get("ETag").asString
        }
    }
}
