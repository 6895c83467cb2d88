/*
 * Registers a new account by building one request from the account info, a device location entry,
 * optional push and invitation tokens, an optional image marker and optional custom properties,
 * then posting it on the IO dispatcher. If no fault comes back, it fetches the session's
 * organization, and only if that succeeds does it parse the returned account into the session and
 * start the thumbnail upload. A fault in the response, a failed organization fetch, an exception
 * or an unparsable account each yields CortexResult.Error.
 */
package com.lorvirix.cortex.api.commands.account

import android.graphics.Bitmap
import android.os.Build
import android.util.Log
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.org.GetOrgCommand
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Facet
import com.lorvirix.cortex.model.contextobjects.FileUpload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class RegisterAccountCommand(val commandHelper: CommandHelper,
                             val notificationBus: NotificationBus,
                             val getOrgCommand: GetOrgCommand,
                             val uploadImageCommand: UploadImageCommand) {

    /**
     * Returned by parseAccount when the response body does not produce an Account.
     */
    private val parseAccountFault =
        Fault(RegisterAccountCommand::class.java.getName(), "kError", "Exception while parsing account object", "/", null, null)

    suspend fun execute(accountInfo: AccountInfo, thumbnailImage: Bitmap?, customPropValues: JsonObject?) : CortexResult<Account> {

        return withContext(Dispatchers.IO) {
            try {

                val baseJson = JsonObject()

                // json is a var because a later merge with custom properties may replace it.
                var json: JsonObject = commandHelper.cortexUtils.mergeJsonObjects(baseJson, accountInfo.apiFormat()) ?: baseJson

                val locationObj = JsonObject()
                locationObj.addProperty("locationName", Build.MODEL)
                locationObj.addProperty("singleUse", false)

                // Both tokens are added only when non-empty, so their keys are absent otherwise.
                if (commandHelper.sessionInfo.fcmRegid.isNullOrEmpty() == false) {
                    locationObj.addProperty("fcmRegistrationToken", commandHelper.sessionInfo.fcmRegid)
                }

                if (commandHelper.sessionInfo.invitationToken.isNullOrEmpty() == false) {
                    json.addProperty("token", commandHelper.sessionInfo.invitationToken)
                }

                json.add("location", locationObj)


                // Only a marker naming "image.jpg" is sent here; the bitmap itself is uploaded
                // after registration in parseAccount.
                if (thumbnailImage != null) {
                    val imageItem = JsonObject()
                    imageItem.addProperty("content", "image.jpg")
                    json.add("image", imageItem)
                }

                // Custom properties are merged last; if the merge returns null, the request built
                // so far is sent unchanged.
                customPropValues?.let { customProps ->
                    commandHelper.cortexUtils.mergeJsonObjects(json, customProps)?.let {
                        json = it
                    }
                }

                val registerResponse = commandHelper.api.registerAccount(json).execute()
                val fault: Fault? = commandHelper.faultHelper.tryExtractFault(registerResponse)

                if (fault != null) {
                    CortexResult.Error(fault)
                } else {

                    // With no fault extracted, a body is expected; a null body throws here and the
                    // catch returns it as an Error.
                    val accountInfoJson = registerResponse.body()!!

                    // A missing orgId throws, and the catch below turns that into an Error.
                    val result = getOrgCommand.execute(commandHelper.sessionInfo.orgId
                        ?: throw IllegalArgumentException("orgId cannot be null") )

                    // The organization Error is returned as is, and in that case the registered
                    // account is not parsed or stored.
                    when (result) {
                        is CortexResult.Success -> parseAccount(accountInfoJson, thumbnailImage)
                        is CortexResult.Error -> result
                    }
                }
            }
            catch (e: Exception) {
                Log.e("#NET#", ">>> onFailure " + javaClass.toString(), e)
                CortexResult.Error(commandHelper.faultHelper.createFault(e))
            }
        }
    }

    private fun parseAccount(accountInfoJson: JsonObject, thumbnailImage: Bitmap?) : CortexResult<Account> {

        val account = commandHelper.cortexParser.createObjectInstance(accountInfoJson) as Account?
        if (account != null) {
            commandHelper.sessionInfo.currentUser = account

            // An account that needs activation is still stored, but gets no key check and no login
            // broadcast.
            if (!account.activationRequired) {
                commandHelper.checkForFingerprintAndKey(accountInfoJson)

                notificationBus.broadcastLoginEvent()
            }

            if (thumbnailImage != null) {
                // the thumbnail is uploaded separately to the account image's "content" facet
                val uploadFacet: FileUpload? =
                    account.image?.getUploadForFacet("content")
                // The upload receives the image's facet with the same name, which may be null; its
                // outcome is ignored, so a failed or skipped upload still returns Success.
                uploadFacet?.let { uploadFacet ->
                    val imageToUpload: Facet? = account.image?.getFacet(uploadFacet.name)
                    uploadImageCommand.execute(thumbnailImage, uploadFacet, imageToUpload, null)
                }
            }

            return CortexResult.Success(account)
        } else {
            return CortexResult.Error(parseAccountFault)
        }
    }
}
