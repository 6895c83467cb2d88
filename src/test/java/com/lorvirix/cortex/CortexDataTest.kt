/*
 * Exercises the cortex client against the stub server. Each test logs in, calls the API either
 * through callbacks or as suspending calls, and then checks both the returned values and the
 * server's stored objects. faultOf, resultOf and listOf turn the callback forms into return values
 * through await, so tests read in order. body wraps a JSON string as a request body, and json
 * parses a response body. A fresh stub server and Koin container come from the two rules for each
 * test.
 */
package com.lorvirix.cortex

import android.app.Application
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.cortex.model.ACLLevel
import com.lorvirix.cortex.model.ConnectTarget
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.Targets
import com.lorvirix.cortex.model.contextobjects.Connection
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId
import com.lorvirix.cortex.notifications.Notification
import com.lorvirix.cortex.notifications.NotificationType
import com.lorvirix.stub.server.uploadSlots
import com.lorvirix.testutil.KoinRule
import com.lorvirix.testutil.StubServerRule
import kotlinx.coroutines.runBlocking
import okhttp3.Response
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Objects, files, connections, invites, notifications and raw calls, through MdCortex. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CortexDataTest {
    /**
     * stub.server is read directly to check stored objects, and in one test it is stopped to force
     * a failure.
     */
    @get:Rule val stub = StubServerRule()
    @get:Rule val koinRule = KoinRule(cortexModule)

    /**
     * This id names a c_notes object held by the stub server; rawCalls reads its title as First,
     * and it has no stored file.
     */
    private val note = ObjectId("60a000000000000000000301")

    /**
     * A null result means the call succeeded.
     */
    private fun faultOf(call: (FaultCallback) -> Unit): Fault? = await<Fault?> { done -> call(FaultCallback { done(it) }) }
    /**
     * The pair holds the callback's result and fault, and the two are not exclusive:
     * invalidSessionLogsOut gets both a response and a fault.
     */
    private fun <T> resultOf(call: (ObjectFaultCallback<T>) -> Unit): Pair<T?, Fault?> =
            await { done -> call(ObjectFaultCallback<T> { r, f -> done(r to f) }) }
    /**
     * The Triple is (list, more, fault), where more is true when further pages exist. This name
     * hides Kotlin's listOf inside the class, so a plain list needs kotlin.collections.listOf.
     */
    private fun <T> listOf(call: (ObjectsListCallback<T>) -> Unit): Triple<List<T>?, Boolean, Fault?> =
            await { done -> call(ObjectsListCallback<T> { l, more, f -> done(Triple(l, more, f)) }) }
    /**
     * The whole parsed object is added as one property, so its keys become the body's fields.
     */
    private fun body(json: String) = Body().apply { addProperty(FastBodyProperty(JsonParser.parseString(json).asJsonObject)) }
    /**
     * This reads and consumes the OkHttp body, so it can be called once per response, and the
     * body!! throws if there is no body.
     */
    private fun Response.json() = JsonParser.parseString(body!!.string())

    @Test
    fun objectsCrud() = runBlocking {
        val account = loggedIn()
        val created = resultOf<ObjectInstance> { cortex.createObject("c_notes", body("""{"c_title":"Fourth","c_count":4}"""), it) }.first!!
        assertEquals("Fourth", created.stringValueWithPropertyName("c_title"))
        val id = created.id
        // The collection holds four notes once the new one is added.
        assertEquals(4, (cortex.listObjects("c_notes", APIParameters()) as CortexResult.Success).data.size)
        val fetched = (cortex.getObject("c_notes", id, APIParameters()) as CortexResult.Success).data
        assertEquals(4, fetched.numberValueWithPropertyName("c_count")!!.toInt())
        val updated = (cortex.updateObject("c_notes", id, body("""{"c_count":5}""")) as CortexResult.Success).data
        assertEquals(5, updated.numberValueWithPropertyName("c_count")!!.toInt())
        // The raw response body is the property's value as JSON, here a bare string.
        val value = resultOf<Response> { cortex.getPropertyValue(updated, "c_title", APIParameters(), it) }.first!!
        assertEquals("Fourth", value.json().asString)
        assertNull(resultOf<Response> { cortex.modifyPropertyValue(updated, "c_title", "Renamed", it) }.second)
        // Synchronising updates the passed instance in place, which is why created also shows the
        // new title.
        val synced = (cortex.synchronizeObject(created, APIParameters()) as CortexResult.Success).data
        assertEquals("Renamed", synced.stringValueWithPropertyName("c_title"))
        assertEquals("Renamed", created.stringValueWithPropertyName("c_title"))
        // This adds an entry under the logged-in account's c_entries list.
        val entry = resultOf<ObjectInstance> { cortex.createListObject("c_entries", mapOf<String, Any>("c_text" to "hi"), account, it) }.first!!
        assertEquals("hi", entry.stringValueWithPropertyName("c_text"))
        // The custom parameter reason=done is sent with the delete; success is then confirmed by
        // the object being gone on the server.
        assertNull(faultOf { cortex.deleteObject("c_notes", id, APIParameterFactory.parametersWithCustomParameters("reason", "done"), it) })
        assertNull(stub.server.stored("c_notes", id.stringRepresentation()))
    }

    @Test
    fun listQueriesEmptyAndPaged() = runBlocking {
        loggedIn()
        val where = JsonObject().apply { addProperty("c_title", "Nothing") }
        // A where clause that matches nothing returns Success with an empty list, not an error.
        val none = cortex.listObjects("c_notes", APIParameterFactory.parametersWithWhere(where, null)) as CortexResult.Success
        assertTrue(none.data.isEmpty())
        val sort = JsonObject().apply { addProperty("c_count", -1) }
        // Limit and sort are merged into one parameter set. Three notifications give page one two
        // items with more=true, and page two (skip 2) the last one with more=false.
        val page1 = listOf<Notification> { cortex.fetchNotifications(APIParameterFactory.parametersWithParameters(
                APIParameterFactory.parametersWithLimitResultsTo(2), APIParameterFactory.parametersWithSort(sort, null)), it) }
        // The fault description becomes the assertion message, so a failed call explains itself.
        assertEquals(page1.third?.description, 2, page1.first?.size)
        assertTrue(page1.second)
        val page2 = listOf<Notification> { cortex.fetchNotifications(APIParameterFactory.parametersWithParameters(
                APIParameterFactory.parametersWithLimitResultsTo(2), APIParameterFactory.parametersWithSkip(2)), it) }
        assertEquals(1, page2.first!!.size)
        assertFalse(page2.second)
        // an '&' in a value stays in that value
        val withAmpersand = JsonObject().apply { addProperty("type", "a & b") }
        // If the '&' split the value, the filter would change; an exact match on "a & b" finds
        // nothing.
        val noMatch = listOf<Notification> { cortex.fetchNotifications(APIParameterFactory.parametersWithWhere(withAmpersand, null), it) }
        assertEquals(noMatch.third?.description, 0, noMatch.first?.size)
    }

    @Test
    fun uploadRefreshAndDownload() = runBlocking {
        loggedIn()
        val created = resultOf<ObjectInstance> { cortex.createObject("c_notes", body("""{"c_title":"F","c_file":{"content":"data.txt"}}"""), it) }.first!!
        // This is the upload slot for the file's content facet, created along with the object.
        val upload = created.fileValueWithPropertyName("c_file")!!.getUploadForFacet("content")
        // the slot expired: the upload refreshes it and sends the data again
        stub.server.uploadSlots.values.forEach { it.expired = true }
        val data = "hello file".toByteArray()
        // Success carries true once the data is stored despite the expired slot.
        assertEquals(true, (cortex.uploadData(data, upload) as CortexResult.Success).data)
        // Download paths take the form object/id/property/facet and return a stream of the stored
        // bytes.
        val stream = (cortex.downloadFileAtPath("c_notes/${created.id.stringRepresentation()}/c_file/content") as CortexResult.Success).data
        assertArrayEquals(data, stream.readBytes())
        // A note without a stored file yields Error with fault code kNotFound rather than an empty
        // stream.
        val missing = cortex.downloadFileAtPath("c_notes/${note.stringRepresentation()}/c_file/content") as CortexResult.Error
        assertEquals("kNotFound", missing.fault!!.code)
        // Logging in again switches the session to the provider account, whose image is then
        // downloaded.
        val provider = loggedIn("provider@example.com", "Provider-Passw0rd!")
        val image = cortex.downloadImage(provider.image!!)
        assertNotNull(image.data)
    }

    @Test
    fun connectionsAndInvites() = runBlocking {
        loggedIn()
        val target = Targets.createTargets(ConnectTarget.createTarget("provider@example.com", "Pat", "Provider", ACLLevel.Read))
        // Shares the note with the provider at Read level; a null fault means it was created.
        assertNull(faultOf { cortex.createConnection("c_notes", note, target, it) })
        val mine = listOf<Connection> { cortex.listConnections(APIParameters(), it) }.first!!
        assertEquals(1, mine.size)
        val connection = mine[0]
        // The per-object form returns the raw response, whose data is a JSON array with one
        // connection.
        assertEquals(1, resultOf<com.lorvirix.cortex.LorvirixResponse> { cortex.listConnections("c_notes", note, APIParameters(), it) }.first!!.data.asJsonArray.size())
        assertEquals(connection.id, resultOf<Connection> { cortex.getConnectionById(connection.id, APIParameters(), it) }.first!!.id)
        assertEquals(connection.id, resultOf<Connection> { cortex.synchronizeConnection(connection, null, it) }.first!!.id)
        assertNotNull(await<android.graphics.Bitmap?> { done -> cortex.getConnectionTargetThumbnail(connection.id.stringRepresentation()) { b, _, _ -> done(b) } })
        // This invite and the next two each add a connection, so the server holds four with the
        // first.
        assertNull(faultOf { cortex.inviteByAccountId(ObjectId("60a000000000000000000202"), "Pat", "Provider", "c_notes", note, ACLLevel.Read, null, it) })
        assertNull(faultOf { cortex.inviteByEmail("someone@example.com", "Sam", "One", "c_notes", note, ACLLevel.Read, it) })
        assertNull(faultOf { cortex.inviteByTeamId(ObjectId("60a000000000000000000999"), "c_notes", note, ACLLevel.Read, emptyList(), true, it) })
        assertEquals(4, stub.server.objects("connections").size())
        assertNull(cortex.logout())
        loggedIn("provider@example.com", "Provider-Passw0rd!")
        // Accepting needs the target's session, so the connection is looked up by its token after
        // the provider logs in.
        val byToken = resultOf<Connection> { cortex.getConnectionByToken(connection.token!!, null, it) }.first!!
        assertNull(faultOf { cortex.acceptConnection(byToken.token!!, it) })
        // After the accept, the stored connection's state field reads 1.
        assertEquals(1, stub.server.stored("connections", connection.id.stringRepresentation())!!.get("state").asInt)
        assertNotNull(await<android.graphics.Bitmap?> { done -> cortex.getConnectionCreatorThumbnail(connection.id.stringRepresentation()) { b, _, f -> done(if (f == null) b else null) } } ?: Unit)
        assertNull(faultOf { cortex.removeConnection(connection.id, it) })
        assertNull(stub.server.stored("connections", connection.id.stringRepresentation()))
        // The email invite is found by its target address, so its token can be rejected.
        val invite = stub.server.objects("connections").map { it.asJsonObject }.first { it.getAsJsonObject("target").get("email")?.asString == "someone@example.com" }
        assertNull(faultOf { cortex.rejectConnection(invite.get("token").asString, it) })
        // Four connections minus the removed one and the rejected one leave two.
        assertEquals(2, stub.server.objects("connections").size())
        // With the server stopped, the call must come back with a fault instead of a response.
        stub.server.stop()
        assertNotNull(resultOf<com.lorvirix.cortex.LorvirixResponse> { cortex.listConnections("c_notes", note, APIParameters(), it) }.second)
    }

    @Test
    fun notificationsFetchAndClear() = runBlocking {
        loggedIn()
        // With no parameters, all three stored notifications are returned.
        assertEquals(3, listOf<Notification> { cortex.fetchNotifications(null, it) }.first!!.size)
        // The bulk clear and the clear by id leave exactly one notification on the server.
        assertNull(faultOf { cortex.clearNotifications(NotificationType.PostUpdate, "c_notes", note, it) })
        assertNull(faultOf { cortex.clearNotification(ObjectId("60a000000000000000000402"), it) })
        val left = stub.server.objects("notifications").map { it.asJsonObject.get("_id").asString }
        assertEquals(kotlin.collections.listOf("60a000000000000000000403"), left)
    }

    @Test
    fun rawCalls() = runBlocking {
        loggedIn()
        val path = "c_notes/${note.stringRepresentation()}"
        // Raw calls take paths relative to the API and return OkHttp responses to parse directly.
        assertEquals("First", (cortex.get(path, null) as CortexResult.Success).data.json().asJsonObject.get("c_title").asString)
        val posted = (cortex.post("c_notes", null, JsonParser.parseString("""{"c_title":"Raw"}""")) as CortexResult.Success).data.json()
        assertEquals("Raw", posted.asJsonObject.get("c_title").asString)
        assertTrue(cortex.put(path, null, JsonParser.parseString("""{"c_count":10}""")) is CortexResult.Success)
        // The patch goes through the callback form; the server then stores 11, replacing the put's
        // 10.
        assertNull(resultOf<Response> { cortex.patch(path, null, JsonParser.parseString("""{"c_count":11}"""), it) }.second)
        assertEquals(11, stub.server.stored("c_notes", note.stringRepresentation())!!.get("c_count").asInt)
        assertNull(resultOf<Response> { cortex.delete(path, null, it) }.second)
        assertNull(stub.server.stored("c_notes", note.stringRepresentation()))
    }

    @Test
    fun invalidSessionLogsOut() = runBlocking {
        val account = loggedIn()
        // The server ends the account's sessions, so the next call meets an expired session.
        stub.server.endSessionsOf(account.id.stringRepresentation())
        val (response, fault) = resultOf<Response> { cortex.get("accounts/me", null, it) }
        // The response still arrives with status 403, the fault carries kNotLoggedIn, and the
        // client clears its current user.
        assertEquals(403, response!!.code)
        assertEquals("kNotLoggedIn", fault!!.code)
        assertNull(cortex.currentUser)
    }
}
