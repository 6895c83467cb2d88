/*
 * Implements the account operations on top of the Cortex client: login followed by research
 * authentication and an account sync, study-subject lookups by email and access code or by invite
 * token, PIN resend and password-strength checks. Each Cortex call's CortexResult is mapped into
 * an AxonResult, a Fault or a PasswordStrength. Public user state lives in the shared
 * AxonSessionInfo; assigning publicUser stores it there and, when the stored token changes while
 * no account is signed in, broadcasts an auth-entity status change. A background listener, started
 * by registerForAccountNotifications, reacts to login and logout broadcasts by starting or
 * stopping the Google Fit uploader and clearing stored etags.
 */
package com.lorvirix.axon.delegates

import android.content.Context
import android.util.Log
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.assets.EtagsRepository
import com.lorvirix.axon.managers.uploader.gfit.GoogleFitUploader
import com.lorvirix.axon.model.AxonResult
import com.lorvirix.axon.model.PasswordStrength
import com.lorvirix.axon.model.PublicUser
import com.lorvirix.axon.model.StudySubjectInfo
import com.lorvirix.axon.response.PasswordResponse
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.JsonParseException
import com.lorvirix.axon.utils.asLegacyFault
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.MdCortex
import com.lorvirix.cortex.event.Event
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Response

/**
 * Implementation of the AccountDelegate
 */
internal class AccountDelegateImpl(
        private val context: Context,
        private val sessionInfo: AxonSessionInfo,
        private val googleFitUploader: GoogleFitUploader,
        private val cortex: MdCortex,
        private val cortexUtils: CortexUtils,
        private val cortexParser: CortexParser,
        private val notificationBus: NotificationBus,
        private val axonUtils: AxonUtils2,
        private val etagsRepository: EtagsRepository
) : AccountDelegate {

    companion object {
        const val TAG = "AccountDelegate"
    }

    /**
     * Hosts the notification listener coroutine off the main thread; nothing in this class cancels
     * this scope.
     */
    private val accountScope = CoroutineScope(Dispatchers.IO + Job())

    /***
     * UTILS
     */
    private fun asBooleanResult(result : AxonResult<Any>) : AxonResult<Boolean> {
        // Collapses any result into a Boolean: success becomes true whatever its payload, and an
        // error keeps its fault. For example, Success(StudySubjectInfo) becomes Success(true).
        return when (result) {
            is AxonResult.Success -> {
                AxonResult.Success(true)
            }
            is AxonResult.Error -> {
                AxonResult.Error(result.fault)
            }
        }
    }

    /***
     * HANDLING EVENTS
     */
    fun onLoginEvent(event: Event) {
        Log.d(TAG, "onLoginEvent ${event.code}")
        // Clearing goes through updatePublicUser, so the stored object becomes null and a
        // non-empty stored token is reset to "". A status broadcast follows only if
        // cortex.currentUser is null at that moment.
        publicUser = null
        startGoogleFitUploader()
    }

    fun onLogoutEvent(event: Event) {
        Log.d(TAG, "onLogoutEvent ${event.code}")
        // Stopping the uploader and clearing etags keeps the next account from reusing the
        // previous session's upload state or cached etags.
        googleFitUploader.stop()
        etagsRepository.clearAll()
    }

    private fun startGoogleFitUploader() {
        // Both a signed-in account and an app API key are required. If either is missing,
        // assertDebugMode is called and the uploader is not started.
        if (cortex.currentUser == null) {
            axonUtils.assertDebugMode("Do not configure sample uploader if there is no account associated")
            return
        }

        if (cortex.appApiKey == null) {
            axonUtils.assertDebugMode("There is no App API Key in Cortex, did you initialize it?")
            return
        }

        googleFitUploader.start()
    }

    /* ==============================================================================================
     * Interface overrides: CORTEX AUTHENTICATION
     * ============================================================================================== */
    override var publicUser: PublicUser?
        get() = sessionInfo.publicUser
        set(value) = updatePublicUser(value)

    override val publicUserToken: String?
        get() = sessionInfo.publicUserToken

    override suspend fun logIn(email: String, password: String, verificationToken: String?): AxonResult<Account> {
        // The steps run in order: Cortex login, then research authentication, then clearing the
        // PIN, then syncing the account. If research authentication fails, the Cortex login has
        // already succeeded, but an Error is returned and no login event is broadcast.
        return when (val result = cortex.login(email, password, verificationToken, false)) {
            is CortexResult.Error -> {
                AxonResult.Error(result.fault)
            }
            is CortexResult.Success -> {

                researchAuthentication()?.let {
                    return AxonResult.Error(it)
                }

                // The PIN stored by requestStudySubjectInfo is dropped once a full account session
                // exists.
                sessionInfo.userPin = null

                // Asks the sync to include c_public_users, so the returned account carries its
                // public user data.
                val includePaths = APIParameterFactory.parametersWithIncludePaths(null, "c_public_users")

                // now that we've got the authentication, we should load the user's details
                when (val syncResult = cortex.synchronizeObject(cortex.currentUser!!, includePaths)) {
                    is CortexResult.Success<*> -> {
                        // The broadcast is sent only after a successful sync. If the listener is
                        // registered, it routes this event back to onLoginEvent.
                        notificationBus.broadcastLoginEvent()
                        AxonResult.Success(syncResult.data as Account)
                    }
                    is CortexResult.Error -> {
                        AxonResult.Error(syncResult.fault)
                    }
                    // A null sync result is reported as an error with no fault.
                    null -> AxonResult.Error(null)
                }
            }
        }
    }

    override fun notifyAccountStatusChange(oldStatus: String, newStatus: String) {
        // Listeners read the previous and new status from the "old" and "new" keys.
        val info: HashMap<String, String> = hashMapOf()
        info["old"] = oldStatus
        info["new"] = newStatus
        Log.d(TAG, "notifyAccountStatusChange $newStatus")
        notificationBus.broadcast(MdAxon.NotificationAuthEntityChanged, info)
    }

    /**
     * Keeps the listener job so that registerForAccountNotifications can detect a running listener
     * and avoid starting a second one.
     */
    private var accountListener: Job? = null

    override fun registerForAccountNotifications() {
        // One listener for every initialize call: a later call finds it running. Login and
        // logout events are routed to the handlers below.
        if (accountListener?.isActive == true) return
        accountListener = accountScope.launch {
            notificationBus.listen { event ->
                Log.d(TAG, "Receiving system wide event ${event.code}")
                // Event codes other than these two are logged and ignored.
                when (event.code) {
                    "kMDNotificationUserDidLogin" -> {
                        onLoginEvent(event)
                    }
                    "kMDNotificationUserDidLogout" -> {
                        onLogoutEvent(event)
                    }
                }
            }
        }
    }

    override suspend fun requestStudySubjectInfo(email: String?, accessCode: String?, inviteToken: String?): AxonResult<StudySubjectInfo> {

        return withContext(Dispatchers.IO) {
            val route = cortexUtils.routeFromComponents("routes", "study_subject_information")

            // include our custom study parameter
            val params = APIParameters()
            params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_study", sessionInfo.studyId))

            // provide the c_public_user id if we have one
            var publicUserToken = cortex.currentUser?.getPublicUserId() ?: sessionInfo.publicUserToken
            if (publicUserToken != null && publicUserToken.isNotEmpty()) {
                params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_public_user", publicUserToken))
            }

            // Email and access code are sent only as a pair; if either is null, neither is sent.
            if ((email != null) && (accessCode != null)) {
                params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_email", email))
                params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_access_code", accessCode))
            }

            if (inviteToken != null) {
                params.addParameters(APIParameterFactory.parametersWithCustomParameters("c_invite_token", inviteToken))
            }

            // request the subject with that information
            when (val result = cortex.get(route, params)) {
                is CortexResult.Success<*> -> {
                    // A response body that yields no JSON object is reported as an error with a
                    // null fault.
                    val responseObject = axonUtils.getJSonObjectFromResponseBody(result.data as Response)
                    if (responseObject != null) {
                        if (accessCode != null) {
                            // The access code becomes the user PIN only after the response has
                            // been parsed.
                            sessionInfo.userPin = accessCode
                        }

                        // extract the study subject info
                        val extractedData = StudySubjectInfo(responseObject.getAsJsonObject("data"), cortexParser)

                        // listen for new users signing in here
                        if (cortex.currentUser == null) {
                            // Assigning through the publicUser setter runs updatePublicUser, which
                            // may broadcast a status change. This happens only when no account is
                            // signed in.
                            publicUser = extractedData.publicUser
                        }

                        AxonResult.Success(extractedData)
                    } else {
                        // TODO: find the right error object
                        AxonResult.Error(null)
                    }
                }
                is CortexResult.Error -> {
                    AxonResult.Error(result.fault)
                }
            }
        }

    }

    @Suppress("ThrowableNotThrown")
    suspend fun researchAuthentication() : Fault? {

        // Returns null on success and a Fault otherwise; logIn treats any non-null value as a
        // failed login.
        val currentUser = cortex.currentUser
        val studyId = sessionInfo.studyId

        // A missing user, user id or study id yields a legacy fault without any network call.
        if ((currentUser == null) || currentUser.id.stringRepresentation() == null || studyId == null){
            return "kResearchAuthenticationError".asLegacyFault()
        }

        val route = cortexUtils.routeFromComponents("routes", "research_auth")

        // build the research authentication body
        val researchAuthBody = JsonObject()
        researchAuthBody.addProperty("c_study", studyId)
        researchAuthBody.addProperty("account", currentUser.id.stringRepresentation())

        // TODO: check if we need to pass that or not?
        sessionInfo.publicUserToken?.let {
            if (it.isNotEmpty()) {
                // An empty public user token is left out of the body.
                researchAuthBody.addProperty("c_public_user", sessionInfo.publicUserToken)
            }
        }

        return when (val result = cortex.post(route, null, researchAuthBody)) {

            is CortexResult.Success<*> -> {
                try {
                    val responseObject = axonUtils.getJSonObjectFromResponseBody(result.data as Response)
                    val data = responseObject?.getAsJsonObject("data")

                    val group = data?.get("c_group")
                    // An explicit JSON null and an absent c_group both mean no group. When a group
                    // is present, its _id is stored as the current group id.
                    val groupObject = if (group is JsonNull) {
                        null
                    } else {
                        group as JsonObject?
                    }

                    // we've got a group! let's sync the current workspace
                    groupObject?.let {
                        val workspace = it["_id"].asString
                        sessionInfo.currentGroupId = workspace
                    }
                    // Null signals success, even when the response carried no data or no group.
                    null
                } catch (p : JsonParseException) {
                    // A JsonParseException raised while reading the response is returned as the
                    // fault it carries.
                    p.fault
                }
            }
            is CortexResult.Error -> {
                result.fault
            }
        }

    }

    override suspend fun resendVerificationPin(email: String): AxonResult<Boolean> {

        // Only the request status matters; the response body is ignored.
        val route = cortexUtils.routeFromComponents("routes", "resend_pin")

        // request a new pin for that email
        val resendPinBody = JsonObject()
        resendPinBody.addProperty("c_email", email)

        return when (val result = cortex.post(route, null, resendPinBody)) {
            is CortexResult.Success<*> -> AxonResult.Success(true)
            is CortexResult.Error -> AxonResult.Error(result.fault)
        }
    }


    /**
     * Backs the publicUser setter. The object is always stored, while the token is updated only
     * under the condition below.
     */
    private fun updatePublicUser(publicUser: PublicUser?) {

        // store the object
        sessionInfo.publicUser = publicUser

        val currentPublicUserIdentifier = sessionInfo.publicUserToken
        // A missing user or id becomes "", which later counts as "noAuthEntity".
        val incomingPublicUserString = publicUser?.id?.stringRepresentation() ?: ""

        // The token is replaced only if one is already stored and it differs from the incoming id,
        // ignoring case; a null stored token is never replaced here. For example, stored "" with
        // incoming "abc" sets the token to "abc", and with no account the broadcast goes from
        // noAuthEntity to publicUser. Stored "abc" with a null user gives "" and a broadcast from
        // publicUser to noAuthEntity.
        if ((currentPublicUserIdentifier != null) && (currentPublicUserIdentifier.equals(incomingPublicUserString, true) != true)) {
            sessionInfo.publicUserToken = incomingPublicUserString

            // without a signed-in account, a public user change is an auth entity change
            if (cortex.currentUser == null) {
                val oldStatus = if (currentPublicUserIdentifier.isEmpty()) {
                    "noAuthEntity"
                } else {
                    "publicUser"
                }
                val newStatus = if (incomingPublicUserString.isEmpty()) {
                    "noAuthEntity"
                } else {
                    "publicUser"
                }
                notifyAccountStatusChange(oldStatus, newStatus)
            }
        }

    }

    override suspend fun validatePasswordStrength(password: String): PasswordStrength {
        val validateUrl = cortexUtils.routeFromComponents( "/", "routes", "password_strength")
        val body = JsonObject()
        body.addProperty("password", password)

        return when (val validateResponse = cortex.post(validateUrl, null, body)) {
            is CortexResult.Success<*> -> {
                when (val objectResult = axonUtils.getObjectFromDataFieldInResponseBody(validateResponse.data as Response, PasswordResponse::class.java)) {
                    is AxonResult.Success -> {
                        val passwordResponseResult = objectResult.data
                        // For an invalid password, the server's warning is used, or the localized
                        // default message when none is given; the server's suggestions are passed
                        // through.
                        if (passwordResponseResult.isValid) {
                            PasswordStrength(true)
                        } else {
                            var warning = passwordResponseResult.feedback.warning
                            if (warning == null) {
                                warning = context.getString(R.string.md_invalid_password)
                            }
                            PasswordStrength(false, warning, passwordResponseResult.feedback.suggestions)
                        }
                    }
                    is AxonResult.Error -> {
                        // Parse and network failures are both reported as a not-valid
                        // PasswordStrength that carries the fault.
                        PasswordStrength(false, fault = objectResult.fault)
                    }
                }
            }
            is CortexResult.Error -> {
                PasswordStrength(false, fault = validateResponse.fault)
            }
        }



    }

    override suspend fun verifyInvitationPin(email: String, accessCode: String): AxonResult<Boolean> {
        // Besides the Boolean result, a successful check also stores the access code as the user
        // PIN and may set publicUser, through requestStudySubjectInfo.
        return asBooleanResult(requestStudySubjectInfo(email, accessCode, null))
    }

    override suspend fun verifyToken(token: String): AxonResult<Boolean> {
        // Sends only the invite token. The public user id, when known, and the study id are still
        // added by requestStudySubjectInfo.
        return asBooleanResult(requestStudySubjectInfo(null, null, token))
    }

}
