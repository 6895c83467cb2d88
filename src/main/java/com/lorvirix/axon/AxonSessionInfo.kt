/*
 * Holds per-session user state and works out where Axon writes files under the app's private files
 * directory. The user pin and public user token are read from and written to `AxonPrefs`, while
 * study, group, user and invitation values live only in memory. Output paths are chosen from the
 * current cortex user if there is one, otherwise from the stored token. Only the base `axon`
 * directory and the consent subdirectory are created on demand.
 */
package com.lorvirix.axon

import android.content.Context
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.cortex.model.SessionInfo
import java.io.File

class AxonSessionInfo(
        private val context: Context,
        val cortexSessionInfo: SessionInfo,
        private val axonPrefs: AxonPrefs
) {
    companion object {
        /**
         * `mkdir` creates only the final `axon` level and its result is not checked, so the path
         * is returned even if creation did not happen.
         */
        fun getGeneralOutputDirectory(context: Context) : String {
            val path = "${context.filesDir.path}/axon"
            val directory = File(path)
            if (!directory.exists()) {
                directory.mkdir()
            }
            return path
        }

        /**
         * Only builds the path and does not create the step's subdirectory.
         */
        fun getGeneralOutputDirectory(context: Context, stepId: String) : String {
            return "${getGeneralOutputDirectory(context)}/${stepId}"
        }
    }

    var studyId: String? = null
    var currentGroupId: String? = null

    var publicUser: PublicUser? = null
        get() {
            // Returns a clone, so changes made by callers do not reach the stored user, while the
            // setter stores the given object itself.
            return field?.clone() as PublicUser?
        }

    var invitationToken: String? = null

    var userPin: String?
        get() = axonPrefs.getUserInvitationPin()
        set(value) = axonPrefs.setUserInvitationPin(value)

    var publicUserToken: String?
        get() = axonPrefs.getPublicUserId()
        set(value) = axonPrefs.updatePublicUserId(value ?: "")

    /**
     * Prefers the cortex user's public id, then the stored token, and is never null.
     */
    val publicUserId: String
        get(){
            var id = cortexSessionInfo.currentUser?.getPublicUserId()

            if (id.isNullOrEmpty()) {
                id = publicUserToken ?: ""
            }

            return id ?: ""
        }

    val generalOutputDirectory: String
        get() = getGeneralOutputDirectory(context)

    val outputDirectoryForCurrentUser: String?
        get() {
            // With a user, the public id is used if non-empty, otherwise the user id's string
            // form. Without a user, the stored token is used. For example, public id "abc" gives
            // "<filesDir>/axon/abc". An empty or null choice returns null, and this directory
            // itself is not created here.
            val path = if (cortexSessionInfo.currentUser != null) {
                if (cortexSessionInfo.currentUser?.getPublicUserId().isNullOrEmpty())
                    cortexSessionInfo.currentUser?.id?.stringRepresentation()
                else
                    cortexSessionInfo.currentUser?.getPublicUserId()
            } else publicUserToken

            return if (path.isNullOrEmpty())
                null
            else
                "${getGeneralOutputDirectory(context)}/$path"
        }

    /**
     * Appends a fixed subdirectory name to the user's output directory and creates only that last
     * level if missing. It returns null when there is no user output directory.
     */
    fun getConsentDocumentsPathForCurrentUser() : String? {
        var path = outputDirectoryForCurrentUser

        if (path != null) {
            path = "$path/oqwierhqwodhfasd"
            val directory = File(path)
            if (!directory.exists()) {
                directory.mkdir()
            }
        }

        return path
    }

}
