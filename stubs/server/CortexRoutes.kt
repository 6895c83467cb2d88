/*
 * Stand-in for the app's backend (see StubServer.kt): the routes of the cortex client (org,
 * bundle, schemas, accounts, objects, file properties and upload slots, connections,
 * notifications), over the data in seed.json.
 */
package com.lorvirix.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive

private const val ID = "([0-9a-f]{24})"
private const val NAME = "([a-zA-Z_][a-zA-Z0-9_]*)"

/** An upload slot: where the bytes posted to it go. */
class UploadSlot(val id: String, val plural: String, val objectId: String, val property: String,
                 val facet: String, val filename: String, var expired: Boolean = false)


fun StubServer.registerCortexRoutes() {
    val slots = mutableMapOf<String, UploadSlot>()
    slotStore[this] = slots

    // ---- org ----
    route("GET", "") { req -> json(publicOrg(req)) }
    route("GET", "schemas") { _ -> list(data.getAsJsonArray("schemas").toList()) }
    route("GET", "bundles/([^/]+)/([^/]+)") { req ->
        val bundle = data.getAsJsonObject("bundles")?.getAsJsonObject(req.groups[0])?.get(req.groups[1])
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.bundle", "No bundle ${req.groups[0]}/${req.groups[1]}")
        json(bundle)
    }
    route("GET", "orgs/$ID") { req ->
        val org = req.org?.takeIf { it.get("_id").asString == req.groups[0] }
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No org ${req.groups[0]}")
        json(publicOrg(req).apply { add("roles", org.get("roles")) })
    }

    // ---- accounts ----
    route("POST", "accounts/login") { req ->
        val body = req.json
        val account = accountByEmail(body.get("email")?.asString)
        if (account == null || account.get("password")?.asString != body.get("password")?.asString) {
            throw StubFault(403, "kInvalidCredentials", "cortex.accessDenied.invalidCredentials", "Invalid email/password combination.")
        }
        if (account.get("locked")?.asBoolean == true) {
            throw StubFault(403, "kAccountLocked", "cortex.accessDenied.accountLocked", "Account locked.")
        }
        // A location to verify: the token sent to the account must come with the login.
        val pending = account.get("locationToken")?.asString
        if (pending != null) {
            val location = body.getAsJsonObject("location") ?: JsonObject()
            val token = location.get("verificationToken")?.asString
                    ?: throw StubFault(403, "kUnverifiedLocation", "cortex.accessDenied.unverifiedLocation", "Location requires verification.")
            if (token != pending) throw StubFault(403, "kInvalidLocationToken", "cortex.accessDenied.invalidLocationToken", "Invalid verification token.")
            if (location.get("singleUse")?.asBoolean != true) account.remove("locationToken")
        }
        withSession(json(accountView(account)), startSession(req, account))
    }
    route("POST", "accounts/me/logout") { req ->
        req.requireAccount()
        endSession(req)
        json(result(true))
    }
    route("GET", "accounts/me") { req -> json(accountView(req.requireAccount())) }
    route("GET", "accounts/status") { req ->
        json(result(JsonObject().apply { addProperty("loggedin", req.account != null) }))
    }
    route("POST", "accounts/register") { req ->
        val body = req.json
        val email = body.get("email")?.asString
                ?: throw StubFault(400, "kValidationError", "cortex.invalidArgument.required", "email is required", path = "email")
        if (body.get("password")?.asString.isNullOrEmpty()) {
            throw StubFault(400, "kValidationError", "cortex.invalidArgument.required", "password is required", path = "password")
        }
        if (accountByEmail(email) != null) {
            throw StubFault(400, "kDuplicateKey", "cortex.conflict.duplicateKey", "Email already registered", path = "email")
        }
        val account = JsonObject()
        body.entrySet().filter { it.key !in setOf("location", "token", "image") }.forEach { account.add(it.key, it.value) }
        account.addProperty("_id", newId())
        account.addProperty("object", "account")
        account.addProperty("state", "unverified")
        account.addProperty("activationRequired", true)
        account.addProperty("activationToken", token())
        account.addProperty("created", now())
        account.add("roles", JsonArray())
        accounts.add(account)
        body.getAsJsonObject("image")?.let { setFile(slots, req, "accounts", account, "image", it) }
        withSession(json(accountView(account)), startSession(req, account, csrf = false))
    }
    route("POST", "accounts/activate/([^/]+)") { req ->
        val account = accounts.map { it.asJsonObject }.firstOrNull { it.get("activationToken")?.asString == req.groups[0] }
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.activationToken", "Invalid activation token.")
        account.remove("activationToken")
        account.addProperty("state", "verified")
        account.addProperty("activationRequired", false)
        json(result(true))
    }
    route("POST", "accounts/resend-verification") { req ->
        val account = req.requireAccount()
        if (account.get("state")?.asString == "verified") {
            throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.alreadyVerified", "Account already verified.")
        }
        account.addProperty("activationToken", token())
        json(result(true))
    }
    route("POST", "accounts/request-password-reset") { req ->
        // Known or not, the answer is the same (no account discovery).
        accountByEmail(req.json.get("email")?.asString)?.addProperty("resetToken", token())
        json(result(true))
    }
    route("POST", "accounts/reset-password") { req ->
        val body = req.json
        val account = accounts.map { it.asJsonObject }.firstOrNull { it.get("resetToken")?.asString == body.get("token")?.asString }
                ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.token", "Invalid or expired token.")
        account.remove("resetToken")
        account.addProperty("password", body.get("password").asString)
        endSessionsOf(account.get("_id").asString)
        json(result(true))
    }
    route("POST", "accounts/me/update-password") { req ->
        val account = req.requireAccount()
        val body = req.json
        if (account.get("password")?.asString != body.get("current")?.asString) {
            throw StubFault(403, "kInvalidCredentials", "cortex.accessDenied.invalidCredentials", "Current password is wrong.")
        }
        account.addProperty("password", body.get("password").asString)
        json(result(true))
    }

    // ---- connections ----
    route("POST", "$NAME/$ID/connections") { req ->
        val me = req.requireAccount()
        val context = findObject(req.groups[0], req.groups[1])
        val created = JsonArray()
        req.json.getAsJsonArray("targets")?.forEach { element ->
            val target = element.asJsonObject
            val connection = JsonObject().apply {
                addProperty("_id", newId())
                addProperty("object", "connection")
                addProperty("token", token())
                addProperty("state", 0)
                addProperty("created", now())
                add("creator", reference("account", me.get("_id").asString, "accounts"))
                add("context", reference(context.get("object").asString, context.get("_id").asString, req.groups[0]))
                add("access", target.get("access") ?: JsonPrimitive(1))
                add("target", targetOf(target))
            }
            objects("connections").add(connection)
            created.add(connection)
        }
        list(created.toList())
    }
    route("GET", "connections") { req ->
        val me = req.requireAccount().get("_id").asString
        val mine = objects("connections").map { it.asJsonObject }.filter {
            it.getAsJsonObject("creator").get("_id").asString == me
                    || it.getAsJsonObject("target").getAsJsonObject("account")?.get("_id")?.asString == me
        }
        listQuery(req, mine)
    }
    route("GET", "$NAME/$ID/connections") { req ->
        req.requireAccount()
        listQuery(req, objects("connections").map { it.asJsonObject }
                .filter { it.getAsJsonObject("context").get("_id").asString == req.groups[1] })
    }
    route("GET", "connections/([0-9a-zA-Z]+)") { req -> json(connection(req.groups[0])) }
    route("POST", "connections/([0-9a-zA-Z]+)") { req ->
        val me = req.requireAccount()
        val connection = connection(req.groups[0])
        if (connection.get("token")?.asString != req.groups[0]) throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.token", "Accept takes the token.")
        connection.addProperty("state", 1)
        connection.getAsJsonObject("target").add("account", reference("account", me.get("_id").asString, "accounts"))
        json(connection)
    }
    route("DELETE", "connections/([0-9a-zA-Z]+)") { req ->
        req.requireAccount()
        val connection = connection(req.groups[0])
        objects("connections").remove(connection)
        json(result(true))
    }
    route("GET", "connections/([0-9a-zA-Z]+)/creator/image/(\\w+)") { req ->
        fileBytes(findById(accounts, connection(req.groups[0]).getAsJsonObject("creator").get("_id").asString), "image", req.groups[1])
    }
    route("GET", "connections/([0-9a-zA-Z]+)/target/account/image/(\\w+)") { req ->
        val target = connection(req.groups[0]).getAsJsonObject("target").getAsJsonObject("account")
        fileBytes(target?.let { findById(accounts, it.get("_id").asString) }, "image", req.groups[1])
    }

    // ---- notifications ----
    route("GET", "notifications") { req ->
        val me = req.requireAccount().get("_id").asString
        listQuery(req, objects("notifications").map { it.asJsonObject }.filter { it.get("account")?.asString == me })
    }
    route("DELETE", "notifications/$ID") { req ->
        val me = req.requireAccount().get("_id").asString
        val removed = objects("notifications").removeAll { n ->
            n.asJsonObject.let { it.get("_id").asString == req.groups[0] && it.get("account")?.asString == me }
        }
        if (!removed) throw StubFault(404, "kNotFound", "cortex.notFound.instance", "No notification ${req.groups[0]}")
        json(result(true))
    }
    route("DELETE", "notifications/$NAME/$ID") { req ->
        val me = req.requireAccount().get("_id").asString
        val type = req.query("type")
        objects("notifications").removeAll { n ->
            n.asJsonObject.let {
                it.get("account")?.asString == me && it.getAsJsonObject("context")?.get("_id")?.asString == req.groups[1]
                        && (type == null || it.get("type")?.asString == type)
            }
        }
        json(result(true))
    }

    // ---- file uploads (the slot's uploadUrl; no client key, as with a storage service) ----
    route("POST", "__uploads/([0-9a-f]+)", open = true) { req ->
        val slot = slots[req.groups[0]]
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.upload", "No upload slot.")
        if (slot.expired) throw StubFault(403, "kExpired", "cortex.accessDenied.uploadExpired", "Upload slot expired.")
        val part = req.multipart().firstOrNull { it.filename != null }
                ?: throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.file", "No file part.")
        val owner = findObject(slot.plural, slot.objectId)
        val value = owner.getAsJsonObject(slot.property)
        val facet = if (value.get("name")?.asString == slot.facet) value
        else value.getAsJsonArray("facets").map { it.asJsonObject }.first { it.get("name").asString == slot.facet }
        val contentType = part.contentType ?: "application/octet-stream"
        val key = storeFile(part.data, contentType)
        facet.addProperty("storageId", key)
        facet.addProperty("state", 2)
        facet.addProperty("mime", contentType)
        facet.addProperty("size", part.data.size)
        facet.addProperty("ETag", key)
        value.getAsJsonArray("uploads")?.let { uploads -> uploads.removeAll { it.asJsonObject.get("name").asString == slot.facet } }
        slots.remove(slot.id)
        StubResponse(204, ByteArray(0))
    }

    // ---- objects ----
    route("GET", NAME) { req ->
        req.requireAccount()
        listQuery(req, objects(req.groups[0]).map { it.asJsonObject })
    }
    route("POST", NAME) { req ->
        val me = req.requireAccount()
        val plural = req.groups[0]
        val schema = schema(plural) ?: throw StubFault(404, "kNotFound", "cortex.notFound.object", "No object $plural")
        val instance = JsonObject().apply {
            addProperty("_id", newId())
            addProperty("object", schema.get("name").asString)
            addProperty("created", now())
            add("owner", reference("account", me.get("_id").asString, "accounts"))
            add("creator", reference("account", me.get("_id").asString, "accounts"))
        }
        writeProperties(slots, req, plural, instance, req.json)
        objects(plural).add(instance)
        // A list object (schema "listObject") answers its creations as a list.
        if (schema.get("listObject")?.asBoolean == true) list(listOf(instance)) else json(instance)
    }
    route("GET", "$NAME/$ID") { req ->
        req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        val view = expand(if (req.groups[0] == "accounts") accountView(instance) else instance, req.queryAll("include") + req.queryAll("expand"))
        json(pick(view, req.queryAll("paths")))
    }
    route("PATCH", "$NAME/$ID") { req ->
        req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        writeProperties(slots, req, req.groups[0], instance, req.json)
        instance.addProperty("updated", now())
        json(instance)
    }
    route("PUT", "$NAME/$ID") { req ->
        val me = req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        if (req.groups[0] == "accounts" && instance.get("_id").asString != me.get("_id").asString) {
            throw StubFault(403, "kAccessDenied", "cortex.accessDenied.instanceUpdate", "Access denied.")
        }
        writeProperties(slots, req, req.groups[0], instance, req.json)
        instance.addProperty("updated", now())
        json(if (req.groups[0] == "accounts") accountView(instance) else instance)
    }
    route("DELETE", "$NAME/$ID") { req ->
        val me = req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        if (req.groups[0] == "accounts") {
            if (instance.get("_id").asString != me.get("_id").asString) {
                throw StubFault(403, "kAccessDenied", "cortex.accessDenied.instanceDelete", "Access denied.")
            }
            accounts.remove(instance)
            endSessionsOf(me.get("_id").asString)
        } else {
            objects(req.groups[0]).remove(instance)
        }
        json(result(true))
    }
    route("PUT", "$NAME/$ID/$NAME/refresh") { req ->
        req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        val value = instance.getAsJsonObject(req.groups[2])
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.property", "No file at ${req.groups[2]}")
        val names = req.bodyElement.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asString } ?: emptyList()
        val refreshed = JsonArray()
        value.getAsJsonArray("uploads")?.map { it.asJsonObject }?.filter { it.get("name").asString in names }?.forEach { upload ->
            val old = slots.values.firstOrNull { it.plural == req.groups[0] && it.objectId == req.groups[1] && it.property == req.groups[2] && it.facet == upload.get("name").asString }
            old?.let { slots.remove(it.id) }
            val slot = newSlot(slots, req.groups[0], req.groups[1], req.groups[2], upload.get("name").asString, upload.get("filename").asString)
            fillUpload(upload, slot, req)
            refreshed.add(upload)
        }
        list(refreshed.toList())
    }
    route("GET", "$NAME/$ID/(.+)") { req ->
        // The study is public (the app reads it and its files before anyone logs in).
        if (req.groups[0] != "c_studies") req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        val parts = req.groups[2].split("/")
        val first = instance.get(parts[0]) ?: throw StubFault(404, "kNotFound", "cortex.notFound.property", "No property ${parts[0]}")
        // A file property, also one inside a document: <property>[/<property>...]/<facet>
        val owner = parts.dropLast(2).fold(instance as JsonObject?) { o, key -> o?.getAsJsonObject(key) }
        val file = owner?.get(parts.getOrNull(parts.size - 2) ?: "")
        if (file != null && file.isJsonObject && (file.asJsonObject.has("uploads") || file.asJsonObject.has("facets"))) {
            fileBytes(owner, parts[parts.size - 2], parts.last())
        } else {
            var value: JsonElement? = first
            parts.drop(1).forEach { value = value?.takeIf { v -> v.isJsonObject }?.asJsonObject?.get(it) }
            json(value ?: throw StubFault(404, "kNotFound", "cortex.notFound.property", "No property ${req.groups[2]}"))
        }
    }
    route("PUT", "$NAME/$ID/(.+)") { req ->
        req.requireAccount()
        val instance = findObject(req.groups[0], req.groups[1])
        val parts = req.groups[2].split("/")
        var target = instance
        parts.dropLast(1).forEach { target = target.getAsJsonObject(it) ?: JsonObject().also { o -> target.add(it, o) } }
        req.json.entrySet().forEach { target.add(it.key, it.value) }
        instance.addProperty("updated", now())
        json(instance)
    }
}

private val slotStore = java.util.WeakHashMap<StubServer, MutableMap<String, UploadSlot>>()

/** The server's open upload slots (a test may mark one expired). */
val StubServer.uploadSlots: MutableMap<String, UploadSlot> get() = slotStore[this]!!

private fun StubServer.publicOrg(req: StubRequest): JsonObject {
    val org = req.org ?: throw StubFault(404, "kNotFound", "cortex.notFound.org", "No org")
    return JsonObject().apply {
        org.entrySet().filter { it.key != "clientKey" }.forEach { add(it.key, it.value) }
    }
}

private fun result(value: Any): JsonObject = JsonObject().apply {
    addProperty("object", "result")
    when (value) {
        is JsonElement -> add("data", value)
        is Boolean -> addProperty("data", value)
        else -> addProperty("data", value.toString())
    }
}

private fun StubServer.accountByEmail(email: String?): JsonObject? =
        accounts.map { it.asJsonObject }.firstOrNull { it.get("email")?.asString.equals(email, ignoreCase = true) }

private fun accountView(account: JsonObject): JsonObject = JsonObject().apply {
    account.entrySet().filter { it.key !in setOf("password", "activationToken", "resetToken", "locationToken") }
            .forEach { add(it.key, it.value) }
}

/** A copy of [instance] whose references under [names] are the objects they point at. */
private fun StubServer.expand(instance: JsonObject, names: List<String>): JsonObject = instance.deepCopy().apply {
    fun expanded(ref: JsonElement): JsonElement = ref.takeIf { it.isJsonObject }?.asJsonObject?.get("path")?.asString
            ?.split("/")?.let { (_, plural, id) -> findObject(plural, id).deepCopy() } ?: ref
    names.forEach { name ->
        val value = get(name) ?: return@forEach
        add(name, if (value.isJsonArray) JsonArray().apply { value.asJsonArray.forEach { add(expanded(it)) } } else expanded(value))
    }
}

private fun reference(objectName: String, id: String, plural: String) = JsonObject().apply {
    addProperty("_id", id)
    addProperty("object", objectName)
    addProperty("path", "/$plural/$id")
}

private fun StubServer.targetOf(target: JsonObject): JsonObject = JsonObject().apply {
    val id = target.get("_id")?.asString
    val email = target.get("email")?.asString
    val account = if (id != null && target.get("object")?.asString != "team") findById(accounts, id)
    else email?.let { accountByEmail(it) }
    email?.let { addProperty("email", it) }
    target.get("name")?.let { add("name", it) }
    target.get("object")?.let { add("object", it) }
    if (target.get("object")?.asString == "team") addProperty("_id", id)
    target.get("roles")?.let { add("roles", it) }
    account?.let { add("account", reference("account", it.get("_id").asString, "accounts")) }
}

private fun StubServer.connection(idOrToken: String): JsonObject =
        objects("connections").map { it.asJsonObject }.firstOrNull {
            it.get("_id").asString == idOrToken || it.get("token")?.asString == idOrToken
        } ?: throw StubFault(404, "kNotFound", "cortex.notFound.connection", "No connection $idOrToken")

private fun StubServer.findObject(plural: String, id: String): JsonObject =
        findById(if (plural == "accounts") accounts else objects(plural), id)
                ?: throw StubFault(404, "kNotFound", if (plural == "accounts") "cortex.notFound.account" else "cortex.notFound.instance",
                        "No $plural $id")

private fun StubServer.schema(plural: String): JsonObject? =
        data.getAsJsonArray("schemas").map { it.asJsonObject }.firstOrNull { it.get("pluralName")?.asString == plural }

/** Writes a body's properties; File properties ({facet: filename}) get upload slots. */
private fun StubServer.writeProperties(slots: MutableMap<String, UploadSlot>, req: StubRequest, plural: String,
                                       instance: JsonObject, body: JsonObject) {
    val schema = schema(plural)
    val fileProps = schema?.getAsJsonArray("properties")?.map { it.asJsonObject }
            ?.filter { it.get("type")?.asString == "File" }?.map { it.get("name").asString }?.toSet() ?: emptySet()
    val fixed = setOf("_id", "object", "created", "creator", "owner", "password", "email", "state", "roles")
    body.entrySet().filter { it.key !in fixed || (plural != "accounts" && it.key in setOf("state")) }.forEach { (key, value) ->
        if (key in fileProps && value.isJsonObject) setFile(slots, req, plural, instance, key, value.asJsonObject)
        else instance.add(key, value)
    }
}

internal fun StubServer.setFile(slots: MutableMap<String, UploadSlot>, req: StubRequest, plural: String,
                               instance: JsonObject, property: String, facets: JsonObject) {
    val id = instance.get("_id").asString
    val value = JsonObject()
    val uploads = JsonArray()
    val others = JsonArray()
    facets.entrySet().forEachIndexed { index, (facet, filename) ->
        val target = if (index == 0) value else JsonObject().also { others.add(it) }
        target.addProperty("name", facet)
        target.addProperty("path", "/$plural/$id/$property/$facet")
        target.addProperty("filename", filename.asString)
        target.addProperty("state", 0)
        val upload = JsonObject().apply {
            addProperty("name", facet)
            addProperty("filename", filename.asString)
        }
        fillUpload(upload, newSlot(slots, plural, id, property, facet, filename.asString), req)
        uploads.add(upload)
    }
    value.add("facets", others)
    value.add("uploads", uploads)
    instance.add(property, value)
}

private fun StubServer.newSlot(slots: MutableMap<String, UploadSlot>, plural: String, id: String, property: String,
                               facet: String, filename: String) =
        UploadSlot(newId(), plural, id, property, facet, filename).also { slots[it.id] = it }

private fun StubServer.fillUpload(upload: JsonObject, slot: UploadSlot, req: StubRequest) {
    upload.addProperty("uploadUrl", orgUrl(req.orgCode) + "__uploads/" + slot.id)
    upload.addProperty("uploadKey", "file")
    upload.addProperty("uploadMethod", "POST")
    upload.addProperty("state", 0)
    upload.addProperty("maxFileSize", 10_000_000)
    upload.add("fields", JsonArray().apply {
        add(JsonObject().apply {
            addProperty("key", "content-type")
            addProperty("value", java.net.URLConnection.guessContentTypeFromName(slot.filename) ?: "application/octet-stream")
        })
        add(JsonObject().apply { addProperty("key", "slot"); addProperty("value", slot.id) })
    })
}

private fun StubServer.fileBytes(owner: JsonObject?, property: String, facet: String): StubResponse {
    val value = owner?.getAsJsonObject(property)
            ?: throw StubFault(404, "kNotFound", "cortex.notFound.file", "No file $property")
    val target = if (value.get("name")?.asString == facet) value
    else value.getAsJsonArray("facets")?.map { it.asJsonObject }?.firstOrNull { it.get("name").asString == facet }
    val stored = target?.get("storageId")?.asString?.let { files[it] }
            ?: throw StubFault(404, "kNotFound", "cortex.notFound.file", "No content for $property/$facet")
    return bytes(stored.second, stored.first)
}

private fun pick(instance: JsonObject, paths: List<String>): JsonObject {
    if (paths.isEmpty()) return instance
    return JsonObject().apply {
        listOf("_id", "object").plus(paths).forEach { key -> instance.get(key)?.let { add(key, it) } }
    }
}

/** where (equality and $in/$ne/$gt/$gte/$lt/$lte), sort, skip, startingAfter, limit, paths. */
private fun StubServer.listQuery(req: StubRequest, items: List<JsonObject>): StubResponse {
    var result = items
    req.query("where")?.let { JsonParser.parseString(it).asJsonObject }?.let { where ->
        result = result.filter { item -> where.entrySet().all { (k, cond) -> matches(item.get(k), cond) } }
    }
    req.query("sort")?.let { JsonParser.parseString(it).asJsonObject }?.let { sort ->
        sort.entrySet().reversed().forEach { (k, dir) ->
            val sorted = result.sortedWith(compareBy { compareKey(it.get(k)) })
            result = if (dir.asInt < 0) sorted.reversed() else sorted
        }
    }
    req.query("startingAfter")?.let { after ->
        val index = result.indexOfFirst { it.get("_id").asString == after }
        result = result.drop(index + 1)
    }
    result = result.drop(req.query("skip")?.toInt() ?: 0)
    val limit = req.query("limit")?.toInt() ?: 100
    val page = result.take(limit).map { pick(it, req.queryAll("paths")) }
    return list(page, result.size > limit)
}

private fun compareKey(value: JsonElement?): Comparable<*>? = when {
    value == null || value.isJsonNull -> null
    value.isJsonPrimitive && value.asJsonPrimitive.isNumber -> value.asDouble
    value.isJsonPrimitive -> value.asString
    else -> value.toString()
}

@Suppress("UNCHECKED_CAST")
private fun cmp(a: JsonElement?, b: JsonElement): Int? {
    val x = compareKey(a) ?: return null
    val y = compareKey(b) ?: return null
    if (x::class != y::class) return null
    return (x as Comparable<Any>).compareTo(y)
}

private fun matches(value: JsonElement?, cond: JsonElement): Boolean {
    if (cond.isJsonObject && cond.asJsonObject.keySet().all { it.startsWith("$") }) {
        return cond.asJsonObject.entrySet().all { (op, arg) ->
            when (op) {
                "\$in" -> arg.asJsonArray.any { matches(value, it) }
                "\$ne" -> !matches(value, arg)
                "\$gt" -> (cmp(value, arg) ?: 0) > 0 && cmp(value, arg) != null
                "\$gte" -> (cmp(value, arg) ?: -1) >= 0
                "\$lt" -> (cmp(value, arg) ?: 0) < 0 && cmp(value, arg) != null
                "\$lte" -> (cmp(value, arg) ?: 1) <= 0
                else -> throw StubFault(400, "kInvalidArgument", "cortex.invalidArgument.query", "Unsupported operator $op")
            }
        }
    }
    if (value != null && value.isJsonArray) return value.asJsonArray.any { it == cond } || value == cond
    if (value != null && value.isJsonObject && cond.isJsonPrimitive) return value.asJsonObject.get("_id") == cond
    return value == cond
}
