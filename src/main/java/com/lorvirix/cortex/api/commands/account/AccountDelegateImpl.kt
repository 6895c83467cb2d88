/*
 * Implements the account delegate by turning each call into an account command resolved from the
 * Koin root scope, and passes results back either as a coroutine result or through the caller's
 * callback. The session data this delegate exposes comes from the optional SessionInfo given to
 * the constructor. Login first builds the request JSON here and then hands it on. Update adapts a
 * callback-based command into a suspending call.
 */
package com.lorvirix.cortex.api.commands.account

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.commands.delegates.AccountDelegate
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.primitives.ObjectId
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import org.koin.core.KoinComponent

internal class AccountDelegateImpl(internal val sessionInfo: SessionInfo?) : AccountDelegate, KoinComponent {

    override fun activateAccount(token: String, callback: FaultCallback) {
        // Each call fetches the command again from the root scope instead of keeping a reference;
        // every method below follows the same pattern.
        getKoin()._scopeRegistry.rootScope.get<AccountActivationCommand>().execute(token, callback)
    }

    override suspend fun currentAccount(): CortexResult<Account> {
        return getKoin()._scopeRegistry.rootScope.get<GetCurrentAccountCommand>().execute()
    }

    /**
     * This is null when no SessionInfo was supplied or no user has been stored in it yet.
     */
    override val currentUser: Account? get() {
        return sessionInfo?.currentUser
    }

    override var invitationToken: String? get() {
        return sessionInfo?.invitationToken
    }
    set(invitationToken) {
        // When sessionInfo is null the assignment is skipped silently and the token is lost.
        sessionInfo?.invitationToken = invitationToken
    }

    override suspend fun login(email: String,
                               password: String,
                               verificationToken: String?,
                               singleUse: Boolean): CortexResult<Account> {
        // This builds a body such as {"email":..., "password":..., "location":{"singleUse":true}},
        // and AccountLoginCommand later adds more device fields to the same location object.
        val params = JsonObject().also {
            it.addProperty("email", email)
            it.addProperty("password", password)
            val location = JsonObject()
            location.addProperty("singleUse", singleUse)
            // The verification token key is left out entirely, not sent as null, when no token is
            // given.
            if (verificationToken != null) {
                location.addProperty("verificationToken", verificationToken)
            }
            it.add("location", location)
        }

        return getKoin()._scopeRegistry.rootScope.get<AccountLoginCommand>().execute(params)
    }

    override suspend fun logout(): Fault? {
        return getKoin()._scopeRegistry.rootScope.get<AccountLogoutCommand>().execute()
    }

    override suspend fun registerAccount(registerInfo: AccountInfo,
                                         thumbnailImage: Bitmap,
                                         customPropValues: JsonObject): CortexResult<Account> {
        return getKoin()._scopeRegistry.rootScope.get<RegisterAccountCommand>()
                .execute(registerInfo, thumbnailImage, customPropValues)
    }

    override suspend fun requestPasswordReset(email: String): Fault? {
        return getKoin()._scopeRegistry.rootScope.get<RequestPasswordResetCommand>().execute(email)
    }

    override fun resendAccountVerification(callback: FaultCallback) {
        getKoin()._scopeRegistry.rootScope.get<ResendAccountVerificationCommand>().execute(callback)
    }

    override fun resetPassword(token: String, password: String, callback: FaultCallback) {
        getKoin()._scopeRegistry.rootScope.get<ResetPasswordCommand>().execute(token, password, callback)
    }

    override suspend fun updateAccount(userId: ObjectId,
                                       accountInfo: AccountInfo?,
                                       favorite: Boolean?,
                                       preferences: JsonObject?,
                                       thumbnailImage: Bitmap,
                                       customPropValues: JsonObject?): CortexResult<Account> {
        // The callback must fire exactly once. A second resume throws IllegalStateException, and
        // if the callback never fires this coroutine stays suspended.
        return suspendCoroutine { cont ->
            val objectFaultCallback = object : ObjectFaultCallback<Account> {
                override fun call(result: Account?, fault: Fault?) {
                    if (result != null) {
                        cont.resume(CortexResult.Success(result))
                    } else {
                        // A null result always counts as an error, even when fault is also null,
                        // so CortexResult.Error can carry a null fault.
                        cont.resume(CortexResult.Error(fault))
                    }
                }
            }

            getKoin()._scopeRegistry.rootScope.get<UpdateAccountCommand>().execute(userId, accountInfo, favorite, preferences,
                    thumbnailImage, customPropValues, objectFaultCallback)
        }
    }

    override fun updatePassword(currentPassword: String, newPassword: String, callback: FaultCallback) {
        getKoin()._scopeRegistry.rootScope.get<UpdatePasswordCommand>().execute(currentPassword, newPassword, callback)
    }
}
