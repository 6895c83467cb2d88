/*
 * Server stand-in, the environment picker's part: the two routes the picker sends
 * (routes/demo_key_provider, views/c_studies) and the HTTPS side it reaches them through
 * (startHttps, on stub.httpsPort, default 8443, with the self-signed localhost certificate in
 * stubs/server/stub-tls.p12, password "stub-tls"; a JVM that should trust it sets
 * javax.net.ssl.trustStore to that file). Data: the seed's "demoKeyProvider" lists the orgs whose
 * client key the demo key provider hands out; studies are the stored c_studies objects.
 */
package com.lorvirix.stub.server

import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

const val STUB_TLS_PASSWORD = "stub-tls"

fun StubServer.registerEnvironmentPickerRoutes() {
    // Open: the picker has no client key yet. The key of an org that allows demo keys, else none.
    route("GET", "routes/demo_key_provider", open = true) { req ->
        val org = req.org ?: throw StubFault(404, "kNotFound", "cortex.notFound.org", "No org ${req.orgCode}")
        val allowed = data.getAsJsonArray("demoKeyProvider")?.any { it.asString == req.orgCode } == true
        json(JsonObject().apply {
            addProperty("object", "result")
            addProperty("data", if (allowed) org.get("clientKey")?.asString else null)
        })
    }

    route("GET", "views/c_studies") { _ ->
        list(objects("c_studies").map { stored ->
            val study = stored.asJsonObject
            JsonObject().apply {
                addProperty("_id", study.get("_id").asString)
                addProperty("object", "c_study")
                add("c_name", study.get("c_name"))
                addProperty("c_public", study.get("c_public")?.asBoolean ?: false)
            }
        })
    }
}

fun StubServer.startHttps(
    port: Int = Integer.getInteger("stub.httpsPort", 8443),
    keyStore: File = File(System.getProperty("stub.tls", "stubs/server/stub-tls.p12"))
): HttpsServer {
    val keys = KeyStore.getInstance("PKCS12").apply {
        keyStore.inputStream().use { load(it, STUB_TLS_PASSWORD.toCharArray()) }
    }
    val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        .apply { init(keys, STUB_TLS_PASSWORD.toCharArray()) }.keyManagers
    val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
    return HttpsServer.create(InetSocketAddress("localhost", port), 0).apply {
        httpsConfigurator = HttpsConfigurator(tls)
        executor = Executors.newFixedThreadPool(2)
        createContext("/") { handle(it) }
        start()
    }
}
