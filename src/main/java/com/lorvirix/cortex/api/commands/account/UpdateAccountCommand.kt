/*
 * Builds a partial account update from whichever optional inputs are non-null and sends it through
 * UpdateObjectCommand to the "accounts" collection. A thumbnail is not sent with the update: the
 * request only declares an image, and the bitmap is uploaded once the response supplies an upload
 * for the image's "content" facet. The response callback then refreshes the session user and
 * passes the result on.
 */
package com.lorvirix.cortex.api.commands.account

import android.graphics.Bitmap
import com.google.gson.JsonObject
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.commands.misc.UploadImageCommand
import com.lorvirix.cortex.api.commands.objects.UpdateObjectCommand
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.api.helpers.FastBodyProperty
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.AccountInfo
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

class UpdateAccountCommand(
        val commandHelper: CommandHelper,
        val updateObjectCommand: UpdateObjectCommand,
        val uploadImageCommand: UploadImageCommand
) {

    fun execute(
            userId: ObjectId,
            accountInfo: AccountInfo?,
            favorite: Boolean?,
            preferences: JsonObject?,
            thumbnailImage: Bitmap?,
            customPropValues: JsonObject?,
            callback: ObjectFaultCallback<Account>
    ) {
        var json = JsonObject()

        accountInfo?.let {
            // If the merge returns null, the accumulated object is kept instead of being
            // discarded; the later merges follow the same rule.
            json = commandHelper.cortexUtils.mergeJsonObjects(json, it.apiFormat()) ?: json
        }

        favorite?.let {
            json.addProperty("favorite", it)
        }

        preferences?.let {
            json = commandHelper.cortexUtils.mergeJsonObjects(json, it) ?: json
        }

        if (thumbnailImage != null) {
            val imageJson = JsonObject()
            // Only a placeholder for the image content goes into the update; the bitmap itself is
            // uploaded after the server responds.
            imageJson.addProperty("content", "image.jpg")
            json.add("image", imageJson)
        }

        customPropValues?.let {
            json = commandHelper.cortexUtils.mergeJsonObjects(json, it) ?: json
        }

        val body = Body()
        body.addProperty(FastBodyProperty(json))

        updateObjectCommand.execute("accounts", userId, body, object : ObjectFaultCallback<ObjectInstance> {

            override fun call(result: ObjectInstance?, fault: Fault?) {
                // The shared update callback yields an ObjectInstance, which is cast to Account
                // here; a null result stays null.
                val account = result as Account?

                account?.let {
                    thumbnailImage?.let {
                        // The upload target comes from the server's response. If the account has
                        // no image or no upload for "content", nothing is uploaded.
                        val upload = account.image?.getUploadForFacet("content")
                        val facet = upload?.let { u -> account.image?.getFacet(u.name) }
                        upload?.let {
                            uploadImageCommand.execute(thumbnailImage, it, facet, null)
                        }
                    }

                    // When the updated account equals the session's current user under Account's
                    // equals, the session copy is replaced so that later reads see the new fields.
                    if (account == commandHelper.sessionInfo.currentUser) {
                        commandHelper.sessionInfo.currentUser = account
                    }
                }

                // This is reached on every run of this callback, so the caller gets the account,
                // or null, together with any fault.
                callback.call(account, fault)
            }
        })
    }
}
