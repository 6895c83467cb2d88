/*
 * Declares the client's account operations in two styles: suspend functions that return a
 * CortexResult or a nullable Fault, and plain functions that report only through a FaultCallback.
 * currentUser is read-only and nullable, while callers can set invitationToken.
 */
package com.lorvirix.cortex.api.commands.delegates

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.callbacks.FaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.primitives.ObjectId

interface AccountDelegate {

    val currentUser: Account?
    var invitationToken: String?

    fun activateAccount(token: String, callback: FaultCallback)

    suspend fun currentAccount(): CortexResult<Account>

    /**
     * Both credentials are required, verificationToken may be null, and singleUse has no default,
     * so every caller must choose it.
     */
    suspend fun login(
        email: String,
        password: String,
        verificationToken: String?,
        singleUse: Boolean
    ): CortexResult<Account>

    suspend fun logout(): Fault?

    suspend fun registerAccount(
        registerInfo: AccountInfo,
        thumbnailImage: Bitmap,
        customPropValues: JsonObject
    ): CortexResult<Account>


    /**
     * Every parameter except userId and thumbnailImage defaults to null, so callers may omit them,
     * but a thumbnail Bitmap must always be passed.
     */
    suspend fun updateAccount(
        userId: ObjectId,
        accountInfo: AccountInfo? = null,
        favorite: Boolean? = null,
        preferences: JsonObject? = null,
        thumbnailImage: Bitmap,
        customPropValues: JsonObject? = null,
    ): CortexResult<Account>

    fun updatePassword(
        currentPassword: String,
        newPassword: String,
        callback: FaultCallback
    )

    fun resendAccountVerification(callback: FaultCallback)

    suspend fun requestPasswordReset(email: String): Fault?

    fun resetPassword(
        token: String,
        password: String,
        callback: FaultCallback
    )
}
