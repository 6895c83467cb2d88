/*
 * Creates an object on a list path with a raw POST request. The POST response is only checked for
 * a non-empty data array. The created object is then found by asking ListObjectsCommand for the
 * newest object made by the given account on the same path. Control flows from execute into the
 * HTTP client callback, then into getLastCreatedObjectForAccount, and finally to the caller's
 * callback. Attachments from the body are uploaded only after that lookup returns an instance.
 */
package com.lorvirix.cortex.api.commands.objects

import com.google.gson.JsonObject
import com.lorvirix.cortex.api.APIParameterFactory
import com.lorvirix.cortex.api.CommandHelper
import com.lorvirix.cortex.api.helpers.Body
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.callbacks.ObjectsListCallback
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.LocalFault
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.ObjectInstance
import okhttp3.Response

class CreateListObjectCommand(private val commandHelper: CommandHelper,
                              private val listObjectsCommand: ListObjectsCommand) {

    /**
     * Returns the method name of the last frame in the current thread's stack trace, or an empty
     * string when the trace is null or empty. It is used as the location of locally created
     * faults.
     */
    private fun threadEntryMethodName(): String {
        val ste = Thread.currentThread().stackTrace
        return if (ste != null && ste.isNotEmpty()) ste[ste.size - 1].methodName else ""
    }

    internal fun getLastCreatedObjectForAccount(path: String,
                                                account: Account,
                                                callback: ObjectFaultCallback<ObjectInstance>) {
        // Sorting by _id descending with a limit of 1, filtered on creator, makes the single
        // result the object from this account with the highest _id on the path.
        val sort = JsonObject()
        sort.addProperty("_id", -1)
        val where = JsonObject()
        where.addProperty("creator", account.id.stringRepresentation())
        val parameters = APIParameterFactory.parametersWithParameters(APIParameterFactory.parametersWithLimitResultsTo(1),
                APIParameterFactory.parametersWithSort(sort, null),
                APIParameterFactory.parametersWithWhere(where, null))
        listObjectsCommand.execute(path, parameters, object : ObjectsListCallback<ObjectInstance> {
            override fun call(list: List<ObjectInstance>?, hasMore: Boolean, fault: Fault?) {
                // A fault from the listing is passed on with a null instance, and no lookup result
                // is examined.
                if (fault != null) {
                    callback.call(null, fault)
                    return
                }
                // An empty result with no fault is turned into a local kIllegalState fault, so the
                // caller is never handed two nulls from this path.
                if (list == null || list.isEmpty()) {
                    callback.call(null, LocalFault.createLocalFault("kIllegalState", "Couldn't create list object and did not receive a fault.", threadEntryMethodName()))
                    return
                }
                callback.call(list[0], null)
            }
        })
    }

    fun execute(path: String,
                body: Body,
                account: Account,
                callback: ObjectFaultCallback<ObjectInstance>) {
        // A leading slash is dropped, so "/items" becomes "items". The same relative path is
        // reused for the follow-up lookup.
        val relativePath = if (path.startsWith("/")) path.substring(1) else path

        commandHelper.httpClient.execute("POST", relativePath, null, body.apiRepresentation(), object : ObjectFaultCallback<Response> {
            override fun call(response: Response?, fault: Fault?) {
                val parsedOutput = commandHelper.cortexParser.parseOkHttpResponse(response)
                val data = parsedOutput?.get("data")?.asJsonArray
                // When the data array is missing or empty, the POST's own fault is forwarded with
                // a null instance, and that fault may itself be null.
                if (data == null || data.size() == 0) {
                    callback.call(null, fault)
                    return
                }

                getLastCreatedObjectForAccount(relativePath, account, object : ObjectFaultCallback<ObjectInstance> {
                    override fun call(instance: ObjectInstance?, fault: Fault?) {
                        // Attachments are uploaded only when the lookup found an instance. The
                        // callback is called once uploadAttachments returns, with whatever fault
                        // the lookup gave.
                        if (instance != null) commandHelper.uploadAttachments(instance, body)
                        callback.call(instance, fault)
                    }
                })
            }
        })
    }
}
