/*
 * Sends an asynchronous edit of one object. When the response arrives, the wrapped callback's
 * transform parses the updated instance, uploads the body's attachments for it, and yields that
 * instance.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

class UpdateObjectCommand(private val commandHelper: CommandHelper) {

    fun execute(
        pluralContext: String,
        objectId: ObjectId,
        body: Body,
        callback: ObjectFaultCallback<ObjectInstance>
    ) {
        with(commandHelper) {
            // Only the body's API representation goes into the edit request, and its attachments
            // are uploaded later in the transform.
            val json = body.apiRepresentation()
            api.editObject(cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), objectId.stringRepresentation(), json)
                .enqueue(wrapCallback(callback) {
                    // Upload the body's attachments once the updated instance has been parsed
                    val objectInstance = cortexParser.createObjectInstance(it)!!
                    // If the parser returns null, !! throws before this call, so no attachments
                    // are uploaded.
                    uploadAttachments(objectInstance, body)
                    objectInstance
                })
        }
    }

}
