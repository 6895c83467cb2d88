/*
 * Stand-in for the app's backend (Cortex), which can't be had here: a small in-memory HTTP server
 * (JDK com.sun.net.httpserver) seeded from a JSON data file. Not part of the app; tests start it
 * in-process, README's start runs its main().
 *
 * API for route files: each area writes `fun StubServer.registerXxxRoutes()` in its own file and
 * adds one call line in the init block below. Inside, `route(method, pathRegex) { req -> ... }`
 * registers a handler; pathRegex is matched whole against the path below /<org>/v2/ (no leading
 * slash, no query), e.g. "accounts/me" or "c_studies/([0-9a-f]{24})" (groups in req.groups).
 * Handlers return a StubResponse: json(any) (Gson-serialised, status 200 by default),
 * list(items, hasMore) ({"object":"list",...}), bytes(data, contentType), or fault(status, code,
 * errCode, message) ({"object":"fault",...}); throwing StubFault(...) does the same as returning a
 * fault. StubRequest gives method, path, groups, query(name)/queryAll(name), header(name),
 * body (bytes), json (body as JsonObject, {} when empty), multipart() (parts of a
 * multipart/form-data body), org (the org's JsonObject), account (the session's account or null)
 * and requireAccount() (that account, or a 403 kNotLoggedIn fault). Data: `data` is the whole seed
 * (JsonObject, mutable, each area keeps its own top-level keys); objects(plural) is the JsonArray
 * of stored objects of that plural name (created on first use); accounts, orgs; findById(array, id);
 * newId() a 24-hex ObjectId; now() and formatDate(date) give yyyy-MM-dd'T'HH:mm:ss.SSSZ; storeFile
 * / files keep uploaded bytes. Every route below /<org>/v2/ needs the Lorvirix-Client-Key header
 * of the org ("clientKey" in seed.json) unless registered with open = true. login sets the session
 * cookie "md.sid" and answers with a Lorvirix-Csrf-Token header; later requests with that cookie
 * and (for non-GET) that CSRF header are that account's (registration's session has no CSRF token). Data file: system property stub.data
 * (default stubs/server/seed.json); port: stub.port (default 8099).
 */
package com.lorvirix.stub.server

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.Executors

class StubResponse(
        val status: Int,
        val body: ByteArray,
        val contentType: String = "application/json; charset=utf-8",
        val headers: MutableMap<String, String> = mutableMapOf()
)

class StubFault(val status: Int, val code: String, val errCode: String? = null, message: String? = null,
                val reason: String? = null, val path: String? = null) : RuntimeException(message ?: code)

class StubPart(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
    val text: String get() = String(data, Charsets.UTF_8)
}

class StubSession(val token: String, val csrf: String?, val accountId: String, val orgCode: String)

class StubRequest(
        val server: StubServer,
        val exchange: HttpExchange,
        val method: String,
        val orgCode: String,
        val path: String,
        val groups: List<String>,
        val body: ByteArray
) {
    private val queryParams: Map<String, List<String>> = parseQuery(exchange.requestURI.rawQuery)

    val org: JsonObject? get() = server.org(orgCode)
    val json: JsonObject by lazy {
        if (body.isEmpty()) JsonObject() else JsonParser.parseString(String(body, Charsets.UTF_8)).let { if (it.isJsonObject) it.asJsonObject else JsonObject().apply { add("value", it) } }
    }
    val bodyElement: JsonElement by lazy { if (body.isEmpty()) JsonNull.INSTANCE else JsonParser.parseString(String(body, Charsets.UTF_8)) }
    val session: StubSession? get() = server.sessionOf(this)
    val account: JsonObject? get() = session?.let { server.findById(server.accounts, it.accountId) }

    fun requireAccount(): JsonObject = account
            ?: throw StubFault(403, "kNotLoggedIn", "cortex.accessDenied.notLoggedIn", "Not logged in.")

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    fun query(name: String): String? = queryParams[name]?.firstOrNull()
    fun queryAll(name: String): List<String> = queryParams[name] ?: emptyList()
    fun cookie(name: String): String? = exchange.requestHeaders["Cookie"].orEmpty()
            .flatMap { it.split(";") }.map { it.trim() }
            .firstOrNull { it.startsWith("$name=") }?.substringAfter("=")

    /** The parts of a multipart/form-data body. */
    fun multipart(): List<StubPart> {
        val type = header("Content-Type") ?: return emptyList()
        val boundary = type.split(";").map { it.trim() }.firstOrNull { it.startsWith("boundary=") }
                ?.substringAfter("=")?.trim('"') ?: return emptyList()
        val raw = String(body, Charsets.ISO_8859_1)
        return raw.split("--$boundary").drop(1).filter { !it.startsWith("--") }.mapNotNull { chunk ->
            val part = chunk.removePrefix("\r\n")
            val split = part.indexOf("\r\n\r\n")
            if (split < 0) return@mapNotNull null
            val headers = part.substring(0, split).split("\r\n").associate {
                it.substringBefore(":").trim().lowercase(Locale.US) to it.substringAfter(":").trim()
            }
            val content = part.substring(split + 4).removeSuffix("\r\n")
            val disposition = headers["content-disposition"] ?: ""
            fun attr(n: String) = Regex("$n=\"([^\"]*)\"").find(disposition)?.groupValues?.get(1)
            StubPart(attr("name") ?: "", attr("filename"), headers["content-type"], content.toByteArray(Charsets.ISO_8859_1))
        }
    }

    companion object {
        fun parseQuery(raw: String?): Map<String, List<String>> {
            if (raw.isNullOrEmpty()) return emptyMap()
            val map = LinkedHashMap<String, MutableList<String>>()
            raw.split("&").filter { it.isNotEmpty() }.forEach {
                val k = URLDecoder.decode(it.substringBefore("="), "UTF-8")
                val v = if (it.contains("=")) URLDecoder.decode(it.substringAfter("="), "UTF-8") else ""
                map.getOrPut(k) { mutableListOf() }.add(v)
            }
            return map
        }
    }
}

class StubServer(
        val dataFile: File = File(System.getProperty("stub.data", "stubs/server/seed.json")),
        val port: Int = Integer.getInteger("stub.port", 8099)
) {
    private class Route(val method: String, val regex: Regex, val open: Boolean, val handler: (StubRequest) -> StubResponse)

    val gson: Gson = GsonBuilder().serializeNulls().create()
    private val routes = mutableListOf<Route>()
    private val sessions = mutableMapOf<String, StubSession>()
    private var http: HttpServer? = null
    private val random = SecureRandom()

    /** The whole data set, loaded from the data file; mutated in memory only. */
    val data: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    /** Stored files: key -> (content type, bytes); seeded from "files" (base64). */
    val files = data.getAsJsonObject("files")?.entrySet()?.associate { (key, file) ->
        key to (file.asJsonObject.get("contentType").asString to
                java.util.Base64.getDecoder().decode(file.asJsonObject.get("base64").asString))
    }.orEmpty().toMutableMap()

    val baseUrl: String get() = "http://localhost:$port"
    fun orgUrl(orgCode: String = "demo"): String = "$baseUrl/$orgCode/v2/"

    init {
        // first: its c_studies/<id> answers without a login, before the generic object routes
        registerAxonRoutes()
        registerTelevisitRoutes()
        registerCortexRoutes()
        registerHealthRoutes()
        registerTaskRoutes()
        registerEnvironmentPickerRoutes()
    }

    // ---- routes ----

    fun route(method: String, pathRegex: String, open: Boolean = false, handler: (StubRequest) -> StubResponse) {
        routes.add(Route(method.uppercase(Locale.US), Regex(pathRegex), open, handler))
    }

    // ---- responses ----

    fun json(value: Any?, status: Int = 200): StubResponse =
            StubResponse(status, (if (value is JsonElement) value.toString() else gson.toJson(value)).toByteArray(Charsets.UTF_8))

    fun list(items: List<JsonElement>, hasMore: Boolean = false): StubResponse = json(JsonObject().apply {
        addProperty("object", "list")
        add("data", JsonArray().apply { items.forEach { add(it) } })
        addProperty("hasMore", hasMore)
    })

    fun bytes(data: ByteArray, contentType: String): StubResponse = StubResponse(200, data, contentType)

    fun fault(status: Int, code: String, errCode: String? = null, message: String? = null,
              reason: String? = null, path: String? = null): StubResponse =
            faultResponse(StubFault(status, code, errCode, message, reason, path))

    private fun faultResponse(f: StubFault): StubResponse = json(JsonObject().apply {
        addProperty("object", "fault")
        addProperty("code", f.code)
        addProperty("errCode", f.errCode)
        addProperty("message", f.message)
        addProperty("reason", f.reason)
        addProperty("path", f.path)
        add("faults", JsonArray())
    }, f.status)

    // ---- data ----

    private fun array(name: String): JsonArray = data.getAsJsonArray(name) ?: JsonArray().also { data.add(name, it) }

    val orgs: JsonArray get() = array("orgs")
    val accounts: JsonArray get() = array("accounts")

    /** Stored objects of one plural name ("c_studies", "connections", ...). */
    fun objects(plural: String): JsonArray {
        val all = data.getAsJsonObject("objects") ?: JsonObject().also { data.add("objects", it) }
        return all.getAsJsonArray(plural) ?: JsonArray().also { all.add(plural, it) }
    }

    fun org(code: String): JsonObject? = orgs.map { it.asJsonObject }.firstOrNull { it.get("code")?.asString == code }

    fun findById(array: JsonArray, id: String?): JsonObject? =
            array.map { it.asJsonObject }.firstOrNull { it.get("_id")?.asString == id }

    private val idCounter = java.util.concurrent.atomic.AtomicLong(random.nextInt(1 shl 20).toLong() shl 20)

    /** A 24-hex ObjectId, time-ordered like the backend's (later ids sort higher). */
    fun newId(): String = String.format("%08x%016x", System.currentTimeMillis() / 1000, idCounter.incrementAndGet())

    fun token(): String = (1..24).joinToString("") { String.format("%02x", random.nextInt(256)) }

    fun formatDate(date: Date): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)

    fun now(): String = formatDate(Date())

    fun storeFile(data: ByteArray, contentType: String): String = newId().also { files[it] = contentType to data }

    // ---- sessions ----

    /** A session for the account; with [csrf] (login) non-GET requests must carry its CSRF token. */
    fun startSession(req: StubRequest, account: JsonObject, csrf: Boolean = true): StubSession =
            StubSession(token(), if (csrf) token() else null, account.get("_id").asString, req.orgCode).also { sessions[it.token] = it }

    fun endSession(req: StubRequest) {
        req.cookie(SESSION_COOKIE)?.let { sessions.remove(it) }
    }

    /** Ends every session of an account (e.g. when it is deleted or its password changes). */
    fun endSessionsOf(accountId: String) {
        sessions.values.removeAll { it.accountId == accountId }
    }

    fun sessionOf(req: StubRequest): StubSession? {
        val s = req.cookie(SESSION_COOKIE)?.let { sessions[it] } ?: return null
        if (s.orgCode != req.orgCode) return null
        if (s.csrf != null && req.method != "GET" && req.header(CSRF_HEADER) != s.csrf) return null
        return s
    }

    /** Adds the session cookie and the CSRF header to a response (login). */
    fun withSession(response: StubResponse, session: StubSession): StubResponse = response.apply {
        headers["Set-Cookie"] = "$SESSION_COOKIE=${session.token}; Path=/; HttpOnly"
        session.csrf?.let { headers[CSRF_HEADER] = it }
    }

    // ---- server ----

    fun start(): StubServer {
        val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { handle(it) }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.let {
            it.stop(0)
            (it.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        }
        http = null
    }

    internal fun handle(exchange: HttpExchange) {
        val response = try {
            dispatch(exchange)
        } catch (f: StubFault) {
            faultResponse(f)
        } catch (e: Exception) {
            e.printStackTrace()
            faultResponse(StubFault(500, "kError", "cortex.error.unspecified", e.toString()))
        }
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.responseHeaders.set("Content-Type", response.contentType)
        val length = if (exchange.requestMethod == "HEAD" || response.status == 204) -1L else response.body.size.toLong()
        exchange.sendResponseHeaders(response.status, if (length == 0L) -1L else length)
        if (length > 0) exchange.responseBody.use { it.write(response.body) } else exchange.close()
    }

    private fun dispatch(exchange: HttpExchange): StubResponse {
        val body = exchange.requestBody.readBytes()
        val method = exchange.requestMethod.uppercase(Locale.US)
        val fullPath = exchange.requestURI.rawPath
        val match = Regex("^/([^/]+)/v2/(.*)$").find(fullPath)
                ?: throw StubFault(404, "kNotFound", "cortex.notFound.route", "No route: $fullPath")
        val orgCode = match.groupValues[1]
        val path = match.groupValues[2].split("/").joinToString("/") { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        var pathMatched = false
        for (route in routes) {
            val m = route.regex.matchEntire(path) ?: continue
            pathMatched = true
            if (route.method != method) continue
            val req = StubRequest(this, exchange, method, orgCode, path, m.groupValues.drop(1), body)
            if (!route.open) {
                val org = org(orgCode) ?: throw StubFault(404, "kNotFound", "cortex.notFound.org", "No org $orgCode")
                if (req.header(CLIENT_KEY_HEADER) != org.get("clientKey")?.asString) {
                    throw StubFault(401, "kInvalidClientKey", "cortex.accessDenied.invalidClientKey", "Invalid client key.")
                }
            }
            return route.handler(req)
        }
        if (pathMatched) throw StubFault(405, "kInvalidMethod", "cortex.invalidArgument.method", "$method not allowed on $path")
        throw StubFault(404, "kNotFound", "cortex.notFound.route", "No route: $path")
    }

    companion object {
        const val SESSION_COOKIE = "md.sid"
        const val CSRF_HEADER = "Lorvirix-Csrf-Token"
        const val CLIENT_KEY_HEADER = "Lorvirix-Client-Key"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubServer(port = args.firstOrNull()?.toInt() ?: Integer.getInteger("stub.port", 8099)).start()
            println("Server stand-in on ${server.orgUrl()} (data: ${server.dataFile})")
        }
    }
}
