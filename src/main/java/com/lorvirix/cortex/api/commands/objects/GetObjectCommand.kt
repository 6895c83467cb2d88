/*
 * Fetches a single object by id within a plural context and wraps every handled outcome in a
 * CortexResult instead of throwing. The blocking request runs on the IO dispatcher. The context is
 * first converted to an API path, then the response is checked for a fault, and only then is its
 * body parsed into an ObjectInstance.
 */
package com.lorvirix.cortex.api.commands.objects

import com.lorvirix.cortex.api.APIParameters
import com.lorvirix.cortex.api.LorvirixApi
import com.lorvirix.cortex.api.helpers.FaultHelper
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexParser
import com.lorvirix.cortex.model.contextobjects.CortexUtils
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import com.lorvirix.cortex.model.primitives.ObjectId

import java.io.InvalidObjectException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class GetObjectCommand(private val api: LorvirixApi,
                       private val cortexParser: CortexParser,
                       private val cortexUtils: CortexUtils,
                       private val faultHelper: FaultHelper) {

    suspend fun execute(pluralContext: String,
                        objectId: ObjectId,
                        parameters: APIParameters? = null): CortexResult<ObjectInstance> {
        // Switching to Dispatchers.IO lets the synchronous execute() below block an IO thread
        // instead of the caller's thread.
        return withContext(Dispatchers.IO) {
            val apiCompatiblePath = cortexUtils.transformToLorvirixApiCompatiblePath(pluralContext)
            // Null parameters become an empty map, so getObject always receives a map.
            val params = parameters?.parametersAsMultiKeyMap ?: mapOf()

            try {
                val response = api.getObject(apiCompatiblePath, objectId.stringRepresentation(), params).execute()
                val fault: Fault? = faultHelper.tryExtractFault(response)

                // A fault found in the response wins, and the body is parsed only when there is
                // none.
                if (fault != null) {
                    CortexResult.Error(fault)
                } else {
                    // A null body makes !! throw, and the catch below turns that into an Error.
                    val objectInstance = cortexParser.createObjectInstance(response.body()!!)

                    if (objectInstance != null) {
                        CortexResult.Success(objectInstance)
                    } else {
                        // A null from the parser is reported as an InvalidObjectException fault.
                        CortexResult.Error(faultHelper.createFault(InvalidObjectException("Couldn't create Org object instance")))
                    }
                }
            } catch (e: Exception) {
                // Any Exception from the request, fault extraction or parsing ends here as an
                // Error.
                CortexResult.Error(faultHelper.createFault(e))
            }
        }
    }
}
