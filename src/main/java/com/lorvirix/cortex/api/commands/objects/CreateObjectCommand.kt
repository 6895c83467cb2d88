/*
 * Creates an object in a plural context by sending the body's API representation asynchronously.
 * It parses the response into an ObjectInstance, uploads the body's attachments for it, and hands
 * the instance to the callback.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class CreateObjectCommand(val commandHelper: CommandHelper) {

    fun execute(pluralContext: String,
                body: Body,
                callback: ObjectFaultCallback<ObjectInstance>
    ) {
        val jsonBody = body.apiRepresentation()
        commandHelper.api.createObject(commandHelper.cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), jsonBody)
                .enqueue(commandHelper.wrapCallback(callback) {
                    // The !! throws a NullPointerException if the parser returns null, so the
                    // attachment upload is skipped in that case.
                    val objectInstance = commandHelper.cortexParser.createObjectInstance(it)!!
                    commandHelper.uploadAttachments(objectInstance, body)
                    objectInstance
                })
    }
}
