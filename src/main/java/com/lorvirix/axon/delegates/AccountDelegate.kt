/*
 * Declares the account operations offered to callers: the current public user and its token,
 * logging in with an optional verification token, checking tokens and invitation pins, resending
 * pins, looking up study subject info and rating password strength.
 */
package com.lorvirix.axon.delegates

import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.PasswordStrength
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.StudySubjectInfo
import com.lorvirix.cortex.model.contextobjects.Account

interface AccountDelegate {

    var publicUser: PublicUser?
    val publicUserToken: String?

    fun registerForAccountNotifications()
    suspend fun logIn(email: String, password: String, verificationToken: String?): AxonResult<Account>
    suspend fun verifyToken(token: String): AxonResult<Boolean>
    suspend fun verifyInvitationPin(email: String, accessCode: String): AxonResult<Boolean>
    suspend fun resendVerificationPin(email: String): AxonResult<Boolean>
    suspend fun requestStudySubjectInfo(email: String?, accessCode: String?, inviteToken: String?): AxonResult<StudySubjectInfo>
    /**
     * Unlike the other suspend calls, this one returns PasswordStrength directly rather than
     * wrapped in an AxonResult.
     */
    suspend fun validatePasswordStrength(password: String): PasswordStrength
    fun notifyAccountStatusChange(oldStatus: String, newStatus: String)
}
