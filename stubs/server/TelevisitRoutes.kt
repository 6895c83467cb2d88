/*
 * Stand-in for the app's backend (see StubServer.kt): the televisit events (scheduled video
 * visits) of the signed-in participant. Events are stored objects (objects("c_events")), each
 * with its public user (c_public_user) and its end (c_end). Registered before the generic object
 * routes so that a participant lists only their own events.
 */
package com.lorvirix.stub.server

import com.google.gson.JsonObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

fun StubServer.registerTelevisitRoutes() {
    fun id(o: JsonObject, name: String): String? = o.get(name)?.takeUnless { it.isJsonNull }?.let {
        if (it.isJsonObject) it.asJsonObject.get("_id")?.asString else it.asString
    }
    fun ended(event: JsonObject): Boolean = event.get("c_end")?.takeUnless { it.isJsonNull }?.let {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US).parse(it.asString)!!.before(Date())
    } ?: false

    // The caller's events that have not ended yet.
    route("GET", "c_events") { req ->
        val accountId = req.requireAccount().get("_id").asString
        val publicUsers = objects("c_public_users").map { it.asJsonObject }
                .filter { id(it, "c_account") == accountId }.mapNotNull { id(it, "_id") }.toSet()
        list(objects("c_events").map { it.asJsonObject }.filter { id(it, "c_public_user") in publicUsers && !ended(it) })
    }
}
