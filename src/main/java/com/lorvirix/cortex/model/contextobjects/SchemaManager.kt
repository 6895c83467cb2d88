/*
 * Loads the organization's schema definitions and caches them in memory, using a schema file and
 * an eTag file in the app files directory. getObjectDefinitions returns the cached list when there
 * is one; otherwise it checks the session eTag and calls fetchDefinitions. fetchDefinitions
 * downloads when the stored eTag is missing or differs, and otherwise loads the local file; if the
 * local file cannot be loaded, it deletes both files and downloads again. Downloaded arrays are
 * written to disk together with their eTag before they are parsed. Parsing splits entries into
 * extensible object definitions and other definitions, and it replaces both in-memory lists.
 */
package com.lorvirix.cortex.model.contextobjects

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.lorvirix.cortex.api.commands.org.GetOrgPublicInfoCommand
import com.lorvirix.cortex.api.commands.org.GetOrgSchemasCommand
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.SessionInfo
import java.io.File
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException
import java.util.LinkedList
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.internal.closeQuietly
import org.koin.core.KoinComponent
import org.koin.core.inject

class SchemaManager(private val appFilesDir: File): CoroutineScope, KoinComponent {

    private val getOrgPublicInfoCommand: GetOrgPublicInfoCommand by inject()
    private val getOrgSchemasCommand: GetOrgSchemasCommand by inject()
    private val cortexParser: CortexParser by inject()

    /**
     * Holds only the entries whose "extensible" flag parsed as true; while it is non-empty,
     * getObjectDefinitions returns it without any file or network access.
     */
    var classes: List<ObjectDefinition> = LinkedList()
        private set

    /**
     * Replaced on every parseObjectDefinitions call with the entries that are not extensible.
     */
    private var otherSchemas: List<BaseDefinition> = LinkedList()

    private val schemasPath: File = File(appFilesDir, kLatestSchemaFilename)

    /**
     * Every coroutine started through launch runs on the IO dispatcher under this single job.
     */
    private val job = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job


    /**
     * Case-insensitive linear search in which the first match wins; a null name matches no entry,
     * since equals with a null argument returns false here.
     */
    fun getDefinition(name: String?): ObjectDefinition? {
        classes.forEach {
            if (it.name.equals(name, true)) {
                return it
            }
        }
        return null
    }

    fun getNonContextObjectDefinition(name: String?): BaseDefinition? {
        otherSchemas.forEach {
            if (it.name.equals(name, true)) {
                return it
            }
        }
        return null
    }

    suspend fun getObjectDefinitions(): CortexResult<List<ObjectDefinition>> {
        // Returns a new list holding the same definitions, not the cached list object itself.
        if (classes.isNotEmpty()) {
            return CortexResult.Success(classes.map { it })
        }
            // SessionInfo is resolved directly from Koin's root scope.
            val sessionInfo: SessionInfo = getKoin()._scopeRegistry.rootScope.get()
            val schemasETag: String? = sessionInfo.schemasETag
            // With no session eTag, only the local file is used; if that file is missing or
            // unreadable, fetchDefinitions throws.
            if (schemasETag == null) {
                return fetchDefinitions(schemasETag)
            } else {
                // The public-info call must succeed before schemas are fetched; its error is
                // returned unchanged.
                return when(val result = getOrgPublicInfoCommand.execute()) {
                    is CortexResult.Success -> {
                        fetchDefinitions(schemasETag)
                    }
                    is CortexResult.Error -> {
                        result
                    }
                }
            }
    }

    @Throws(RuntimeException::class)
    suspend fun fetchDefinitions(eTag: String?): CortexResult<List<ObjectDefinition>> {

        // Example: if the stored eTag is "a" and eTag is "b", the schemas are downloaded; if both
        // are "a", the local file is used. The !! cannot fail, because a null eTag never leads to
        // a download.
        if (shouldDownloadLatestSchemas(eTag)) {
            return downloadSchemas(eTag!!)
        } else {
            loadLocalSchemas()?.let {
                classes = it
                return CortexResult.Success(classes)
            } ?: kotlin.run {
                // delete and fetch schemas from server
                deleteAnyStoredSchemasAndETag()
                // The local data was missing or unreadable and has been deleted, so a download is
                // the only remaining source; the callback wrapper reports this exception as a null
                // result.
                if (eTag != null) {
                    return downloadSchemas(eTag)
                } else {
                    throw RuntimeException("eTag cannot be null")
                }
            }
        }
    }

    @Throws(RuntimeException::class)
    suspend fun downloadSchemas(eTag: String): CortexResult<List<ObjectDefinition>> {
        return when(val result = getOrgSchemasCommand.execute()) {
            is CortexResult.Success -> {
                // Store errors are printed and swallowed, so parsing still runs and the result is
                // still returned if writing fails.
                storeLatestSchemas(eTag, result.data)
                classes = parseObjectDefinitions(result.data)
                CortexResult.Success(classes)
            }
            is CortexResult.Error -> {
                result
            }
        }
    }

    private fun shouldDownloadLatestSchemas(eTag: String?): Boolean {
        // A null or empty eTag never triggers a download. A missing eTag file, or one that cannot
        // be read, always does.
        if (eTag == null || eTag.isEmpty()) {
            return false
        } else {

            val prev = File(appFilesDir, kLatestSchemaETagPrefsKey)
            if (!prev.exists()) {
                return true
            } else {
                try {
                    return prev.readText() != eTag
                } catch (e: IOException) {
                    e.printStackTrace()
                    return true
                }
            }
        }
    }

    private fun deleteAnyStoredSchemasAndETag() {
        if (schemasPath.exists()) {
            schemasPath.delete()
        }
        val prev = File(appFilesDir, kLatestSchemaETagPrefsKey)
        if (prev.exists()) {
            prev.delete()
        }
    }

    suspend fun loadLocalSchemas(): List<ObjectDefinition>? {

        if (!schemasPath.exists()) {
            return null
        }

        var reader: JsonReader? = null
        try {
            // open the locally stored schemas file
            val gson = Gson()
            reader = JsonReader(FileReader(schemasPath))
            val jsonElement: JsonElement? = gson.fromJson(reader, JsonElement::class.java)
            // A file holding JSON null is discarded. Any exception, including a top level that is
            // not an array, also deletes both files, and the method then returns null.
            if (jsonElement?.isJsonNull == true) {
                deleteAnyStoredSchemasAndETag()
            } else {
                return parseObjectDefinitions(jsonElement!!.asJsonArray)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            deleteAnyStoredSchemasAndETag()
        } finally {
            reader?.let { it.closeQuietly() }
        }
        return null
    }

    suspend fun parseObjectDefinitions(schemas: JsonArray): List<ObjectDefinition> {
        return withContext(Dispatchers.IO) {
            val list = LinkedList<JsonObject>()
            val nonContextObjectJsonList = LinkedList<JsonObject>()
            schemas.forEach { jsonElement ->
                val json = jsonElement.asJsonObject
                // Only an explicit true goes to the object list; anything else the parser returns
                // goes to the other definitions.
                if (cortexParser.parse(json, "extensible", Boolean::class.java) == true) {
                    list.add(json)
                } else {
                    nonContextObjectJsonList.add(json)
                }
            }

           // Side effect: the non-extensible definitions are stored here, while the caller decides
           // whether to assign the returned list to classes.
           otherSchemas = nonContextObjectJsonList.map {
                BaseDefinition(it, cortexParser)
            }
            return@withContext list.map {
                ObjectDefinition(it, cortexParser)
            }
        }
    }

    suspend fun storeLatestSchemas(eTag: String, schemas: JsonArray) {
        withContext(Dispatchers.IO) {
            try {
                // create a new schemas file in the app files dir
               if (schemasPath.exists() || schemasPath.createNewFile()) {
                   val gson = Gson()
                   val writer = JsonWriter(FileWriter(schemasPath))
                   gson.toJson(schemas, writer)
                   writer.close()

                   // write the latest eTag in the prefs file
                   val eTagPrefsFile = FileOutputStream(File(appFilesDir, kLatestSchemaETagPrefsKey))
                   eTagPrefsFile.write(eTag.toByteArray())
                   eTagPrefsFile.close()
               }
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Both names are file names inside appFilesDir.
     */
    companion object {
        /** the local filename used to store the schema data */
        const val kLatestSchemaFilename = "kLatestSchemaFilename"

        /** the local filename used to store the latest schema eTag */
        const val kLatestSchemaETagPrefsKey = "kLatestSchemaETagPrefsKey"

    }

    // -------------------  Java interop Methods--------------------------//

    fun getObjectDefinitions(callback: ObjectFaultCallback<List<ObjectDefinition>>) {
        // Runs on the manager's IO scope, so the callback is invoked on a background thread.
        launch {
            val result = try {
                getObjectDefinitions()
            } catch (e: RuntimeException) {
                e.printStackTrace()
                callback.call(null, null)
                return@launch
            }
            when (result) {
                is CortexResult.Success -> {
                    callback.call(result.data, null)
                }
                is CortexResult.Error -> {
                    callback.call(null, result.fault)
                }
            }
        }
    }

}
