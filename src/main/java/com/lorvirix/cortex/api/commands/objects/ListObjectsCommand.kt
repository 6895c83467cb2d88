/*
 * Starts an asynchronous list request for a plural context and returns before it completes. The
 * response reaches the caller's callback through CommandHelper's wrapCallback.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.contextobjects.ObjectInstance

class ListObjectsCommand(private val commandHelper: CommandHelper) {

    fun execute(pluralContext: String, parameters: APIParameters?, callback: ObjectsListCallback<ObjectInstance>) {
        with(commandHelper) {
            // Null parameters become an empty map, so listObjects always receives one.
            val params = parameters?.parametersAsMultiKeyMap ?: mapOf()
            api.listObjects(cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext), params)
                .enqueue(wrapCallback(callback))
        }
    }

}
