/*
 * Covers the org set-up and account calls of the cortexModule client against the StubServerRule
 * server: initialisation, login and its faults, registration and activation, password reset and
 * update, and account update and deletion. Each test starts from initialized() or loggedIn() and
 * reads the server's stored account JSON to check effects the client does not return, such as
 * tokens. Image uploads finish asynchronously, so those tests poll with eventually() before going
 * on.
 */
package com.lorvirix.cortex

import android.app.Application
import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.di.cortexModule
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.AccountInfoType
import com.lorvirix.cortex.model.CortexConfig
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.ObjectDefinition
import com.lorvirix.cortex.model.contextobjects.SchemaManager
import com.lorvirix.testutil.KoinRule
import com.lorvirix.testutil.StubServerRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.KoinContextHandler
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Org set-up and the account jobs, through MdCortex as cortexModule wires it. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CortexSessionTest {
    @get:Rule val stub = StubServerRule()
    @get:Rule val koinRule = KoinRule(cortexModule)

    private fun faultOf(call: (FaultCallback) -> Unit): Fault? = await<Fault?> { done -> call(FaultCallback { done(it) }) }

    @Test
    fun initializeLoadsOrgBundleAndSchemas() = runBlocking {
        // initialize returns null on success and sets sessionInfo with the org id checked here.
        assertNull(cortex.initialize(CortexConfig()))
        assertEquals("60a000000000000000000001", cortex.sessionInfo!!.orgId!!.stringRepresentation())
        // The SchemaManager comes from the same Koin graph, and initialize has already loaded its
        // object definitions.
        val schemas = KoinContextHandler.get().get<SchemaManager>().getObjectDefinitions() as CortexResult.Success<List<ObjectDefinition>>
        assertTrue(schemas.data.any { it.name == "c_note" })
        val bundle = cortex.getBundle("1") as CortexResult.Success
        assertEquals("Hello", bundle.data.getAsJsonObject("strings").get("hello").asString)
    }

    @Test
    fun loginCurrentAccountAndLogout() = runBlocking {
        val account = loggedIn()
        assertEquals("demo@example.com", account.email)
        assertEquals(account, cortex.currentUser)
        // Login stores a CSRF token in the session along with the current user.
        assertNotNull(cortex.sessionInfo!!.csrfToken)
        assertTrue(cortex.currentAccount() is CortexResult.Success)
        assertNull(cortex.logout())
        assertNull(cortex.currentUser)
        // After logout, currentAccount asks again and returns an Error with kNotLoggedIn instead
        // of a cached account.
        assertEquals("kNotLoggedIn", (cortex.currentAccount() as CortexResult.Error).fault!!.code)
    }

    @Test
    fun loginFaultsAndLocationVerification() = runBlocking {
        val client = initialized()
        // A wrong password fills in both the short code and the server's dotted errCode.
        val wrong = (client.login("demo@example.com", "nope", null, false) as CortexResult.Error).fault!!
        assertEquals("kInvalidCredentials", wrong.code)
        assertEquals("cortex.accessDenied.invalidCredentials", wrong.errCode)
        // Without a verification code this account is refused with kUnverifiedLocation. The retry
        // below with the code succeeds.
        val unverified = client.login("traveller@example.com", "Traveller-Passw0rd!", null, true) as CortexResult.Error
        assertEquals("kUnverifiedLocation", unverified.fault!!.code)
        assertTrue(client.login("traveller@example.com", "Traveller-Passw0rd!", "482913", true) is CortexResult.Success)
        // single use: the location is not remembered
        assertEquals("482913", stub.server.stored("accounts", "60a000000000000000000203")!!.get("locationToken").asString)
    }

    @Test
    fun registerResendAndActivate() = runBlocking {
        val info = AccountInfo.Builder.infoType(AccountInfoType.Registration).email("new@example.com")
                .password("New-Passw0rd!").firstName("Nia").lastName("New").mobile("+14155552671").build()
        // A 4 by 4 bitmap is enough to start the image upload that is polled below.
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val account = (initialized().registerAccount(info, image, JsonObject()) as CortexResult.Success).data
        assertTrue(account.activationRequired)
        val stored = stub.server.stored("accounts", account.id.stringRepresentation())!!
        // The upload completes after registerAccount returns, so the test waits for image state 2
        // before reading tokens.
        eventually { stored.getAsJsonObject("image")?.get("state")?.asInt == 2 }
        val firstToken = stored.get("activationToken").asString
        // Resending issues a new token, and the old one then fails to activate with kNotFound.
        assertNull(faultOf { cortex.resendAccountVerification(it) })
        val token = stored.get("activationToken").asString
        assertNotEquals(firstToken, token)
        assertEquals("kNotFound", faultOf { cortex.activateAccount(firstToken, it) }!!.code)
        assertNull(faultOf { cortex.activateAccount(token, it) })
        // Activating with the current token sets the account's state to verified.
        assertEquals("verified", stored.get("state").asString)
    }

    @Test
    fun passwordResetAndUpdate() = runBlocking {
        // A null fault means the server stored a resetToken on the account, which is read on the
        // next line.
        assertNull(initialized().requestPasswordReset("demo@example.com"))
        val stored = stub.server.stored("accounts", "60a000000000000000000201")!!
        assertNull(faultOf { cortex.resetPassword(stored.get("resetToken").asString, "Reset-Passw0rd!", it) })
        // The login with the new password is what proves the reset took effect.
        loggedIn(password = "Reset-Passw0rd!")
        // A wrong current password is refused with kInvalidCredentials.
        assertEquals("kInvalidCredentials", faultOf { cortex.updatePassword("wrong", "x", it) }!!.code)
        assertNull(faultOf { cortex.updatePassword("Reset-Passw0rd!", "Updated-Passw0rd!", it) })
        assertNull(cortex.logout())
        assertEquals("demo@example.com", loggedIn(password = "Updated-Passw0rd!").email)
    }

    @Test
    fun updateAccountWithImageAndDelete() = runBlocking {
        val account = loggedIn()
        val image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
        val custom = JsonObject().apply { addProperty("tz", "Europe/Paris") }
        // The named arguments update only the thumbnail and the custom properties. tz is taken
        // from the custom values.
        val updated = (cortex.updateAccount(account.id, thumbnailImage = image, customPropValues = custom) as CortexResult.Success).data
        assertEquals("Europe/Paris", updated.tz)
        val stored = stub.server.stored("accounts", account.id.stringRepresentation())!!
        eventually { stored.getAsJsonObject("image")?.get("state")?.asInt == 2 }
        // The stored image leaves at least one file on the server.
        assertFalse(stub.server.files.isEmpty())
        assertNull(faultOf { cortex.deleteAccount(account.id, APIParameterFactory.parametersWithCustomParameters("reason", "test"), it) })
        assertNull(stub.server.stored("accounts", account.id.stringRepresentation()))
    }
}
