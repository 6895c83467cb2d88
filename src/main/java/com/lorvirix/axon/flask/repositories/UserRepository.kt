/*
 * Keeps the app's locally stored account state in step with the remote account service reached
 * through axon and axon.cortex. Service calls run on the IO dispatcher, and their results feed
 * preference writes. A successful login saves account fields and refreshes the profile thumbnail,
 * token verification stores the verified flag, and clearUserData wipes preferences, stored files
 * and study state. PatientAppPreferences is the shared state behind many of the getters and
 * setters, while whether a user is logged in comes from the current user held by cortex.
 */
package com.lorvirix.axon.flask.repositories

import android.app.Application
import android.graphics.Bitmap
import android.util.Log
import androidx.biometric.BiometricManager
import com.lorvirix.axon.AxonPrefs
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.flask.exceptions.FileStorageException
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.FileUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.cortex.crypto.Cryptor
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import kotlinx.coroutines.Dispatchers.IO
import kotlinx.coroutines.withContext

class UserRepository(private val context: Application,
                     val axon: MdAxon,
                     private val studyRepository: StudyRepository,
                     private val preferences: PatientAppPreferences,
                     private val axonPrefs: AxonPrefs,
                     private val fileUtils: FileUtils,
                     private val cryptor: Cryptor) {

    companion object {

        const val TAG = "UserRepository"
        const val THUMBNAIL_MAX = 400

    }

    /**
     * Each file deletion has its own try, so a FileStorageException from one is printed and the
     * remaining deletions still run. The reset() call at the end also clears study state through
     * studyRepository.
     */
    fun clearUserData() {
        axon.invitationToken = null
        preferences.clearAll()
        try {
            fileUtils.deleteConsentPDF(context)
        } catch (e: FileStorageException) {
            e.printStackTrace()
        }

        try {
            fileUtils.deleteConfigurationFile(context, "studyLogo.png")
        } catch (e: FileStorageException) {
            e.printStackTrace()
        }

        try {
            fileUtils.deleteConfigurationFile(context, "orgLogo.png")
        } catch (e: FileStorageException) {
            e.printStackTrace()
        }

        try {
            fileUtils.deleteThumbnailFromDevice(context)
        } catch (e: FileStorageException) {
            e.printStackTrace()
        }

        reset()
    }

    /**
     * Converts the CortexResult into an AxonResult, passing the success data or the fault through
     * unchanged.
     */
    suspend fun fetchCurrentAccount(): AxonResult<Account> = withContext(IO) {
        when (val response: CortexResult<Account> = axon.cortex.currentAccount()) {
            is CortexResult.Success<Account> -> AxonResult.Success(response.data)
            is CortexResult.Error -> AxonResult.Error(response.fault)
        }
    }

    /**
     * Downloads the "content" facet of the current user's image. When there is no user, no image,
     * no facet or no bitmap data, the stored thumbnail is deleted instead, so an earlier picture
     * does not remain on the device.
     */
    suspend fun fetchUserThumbnail() {
        var saveSuccess = false
        val thumbFacet = axon.cortex.currentUser?.image?.getFacet("content")

        if (thumbFacet != null) {
            val bitmapResult = axon.cortex.downloadImage(thumbFacet)

            if (bitmapResult?.data != null) {
                try {
                    saveSuccess = true
                    fileUtils.saveThumbnailToDevice(context, bitmapResult.data as Bitmap)
                } catch (e: FileStorageException) {
                    Log.e(TAG, "Unexpected exception while saving user thumbnail", e)
                }

            }
        }

        // No image was downloaded, so drop any previously stored thumbnail
        if (!saveSuccess) {
            try {
                fileUtils.deleteThumbnailFromDevice(context)
            } catch (e: FileStorageException) {
                Log.e(TAG, "Unexpected exception while deleting user thumbnail", e)
            }
        }
    }

    suspend fun forgotPassword(email: String): Fault? = withContext(IO) {
        // An empty email throws IllegalArgumentException before the reset request is made.
        require(email.isNotEmpty()) { "Email cannot be empty" }
        axon.cortex.requestPasswordReset(email)
    }

    fun getCurrentUser() = axon.cortex.currentUser

    fun getPublicUser() = axon.publicUser

    fun getPublicUserId() = axonPrefs.getPublicUserId()

    fun hasBeenLoggedIn() = preferences.hasBeenLoggedIn

    fun hasJoinedStudy() = preferences.hasJoinedStudy

    /**
     * This is based on the in-memory cortex user, not the hasBeenLoggedIn preference, so it can be
     * false while that preference is still true.
     */
    fun isUserLoggedIn() = getCurrentUser() != null

    /**
     * Runs loginUser on IO. loginUser does not switch dispatchers itself, so calling it directly
     * runs the login and the file work on the caller's dispatcher.
     */
    suspend fun login(email: String, password: String, verificationToken: String?): AxonResult<Account> = withContext(IO) {
        loginUser(email, password, verificationToken)
    }

    suspend fun loginUser(email: String, password: String, verificationToken: String?): AxonResult<Account> {
        try {
            preferences.imagePath = "${context.filesDir.path}//lorvirix/profile/"
        } catch (e: NullPointerException) {
            Log.e(TAG, "Unexpected exception while saving image path:", e)
        }

        // Account data and the thumbnail are only touched on success. An error result is returned
        // as is, and apart from imagePath it leaves preferences unchanged.
        val response: AxonResult<Account> = axon.logIn(email, password, verificationToken)

        if (response is AxonResult.Success) {
            saveAccountData(response.data)
            fetchUserThumbnail()
        }

        return response
    }

    suspend fun logout(): Fault? = withContext(IO) { axon.cortex.logout() }

    suspend fun resendVerificationPin(email: String): AxonResult<Boolean> = withContext(IO) {
        axon.resendVerificationPin(email)
    }

    fun reset() {
        preferences.clearAll()
        studyRepository.reset()
    }

    fun resetSiteLocaleCheck() {
        preferences.isSiteLocaleChecked = false
    }

    /**
     * Marks the user as authorized and logged in, then copies the account fields into preferences.
     */
    fun saveAccountData(account: Account) {
        preferences.isAuthorized = true
        preferences.wasLoggedIn = true
        preferences.hasBeenLoggedIn = true
        preferences.userId = account.id.stringRepresentation()

        // A different email, for example a new account on the same device, re-arms the
        // notification warning. Logging in again with the same email keeps its checked state.
        if (preferences.email != account.email) {
            preferences.notificationWarningIsChecked = false
        }

        preferences.email = account.email
        preferences.dob = AppUtils.reformatDateForClient(context, account.dob)

        // Gender and mobile are only written when present, so a null in the account keeps the
        // value stored earlier.
        if (account.gender != null) {
            preferences.gender = account.gender.toString()
        }

        if (account.mobile != null) {
            preferences.phoneNumber = account.mobile
        }
    }

    fun saveEncryptedPassword(password: String, isFingerprintSwitchChecked: Boolean) {
        // Nothing is stored unless the device reports that biometric authentication is available.
        // Fingerprint use is only switched on when no password is stored yet and the switch is
        // checked, and this method never turns it off.
        if (BiometricManager.from(context).canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS) {
            if (preferences.userPassword.isNullOrEmpty() && isFingerprintSwitchChecked) {
                preferences.isUsingFingerprint = true
            }
            cryptor.setUserPassword(password)
        }
    }

    fun setInvitationToken(token: String?) {
        axon.invitationToken = token
    }

    fun setPublicUser(value: PublicUser?) {
        axon.publicUser = value
    }

    suspend fun verifyToken(token: String): AxonResult<Boolean> = withContext(IO) {
        val response: AxonResult<Boolean> = axon.verifyToken(token)
        // An error result counts as not verified, so a failed call stores emailVerified = false,
        // while the original response is still returned to the caller.
        val isVerified = if (response is AxonResult.Success<Boolean>) response.data else false

        wasUserEmailVerified(isVerified)

        response
    }

    fun wasUserEmailVerified(wasVerified: Boolean) {
        preferences.emailVerified = wasVerified
    }

    /**
     * This overload writes the flag, while the form without an argument reads it. The same pairing
     * holds for hasJoinedStudy and wasUserEmailVerified.
     */
    fun hasBeenLoggedIn(hasBeenLoggedIn: Boolean) {
        preferences.hasBeenLoggedIn = hasBeenLoggedIn
    }

    fun hasJoinedStudy(hasJoinedStudy: Boolean) {
        preferences.hasJoinedStudy = hasJoinedStudy
    }

    fun wasUserEmailVerified() = preferences.emailVerified

}
