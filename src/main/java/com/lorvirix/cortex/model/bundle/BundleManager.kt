package com.lorvirix.cortex.model.bundle

import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import com.lorvirix.cortex.api.commands.delegates.OrgDelegate
import com.lorvirix.cortex.model.CortexResult
import com.lorvirix.cortex.model.SessionInfo
import com.lorvirix.cortex.model.contextobjects.CortexParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.internal.closeQuietly
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileReader
import java.io.FileWriter
import java.io.IOException

/**
 * Manager class responsible for storing/retrieving the latest bundle info from device's storage.
 * A Bundle stores information used across the whole SDK. For instance, the bundle contains
 * the diagnoses names, local strings, faults localized strings and such;
 */
class BundleManager(
    private val sessionInfo: SessionInfo,
    private val orgDelegate: OrgDelegate,
    private val cortexParser: CortexParser,
    private val appFilesDir: File
) {

    companion object {
        private const val TAG = "BundleManager"
        /**
         * Both files live in appFilesDir. The bundle JSON and its version string are kept apart.
         */
        private const val kLatestBundleFilename = "lbfn"
        private const val kLatestBundleVersionFile = "lbet"
    }

    /**
     * Returns the path to the bundle file, based on the application context files dir
     */
    private fun bundlePath(): File {
        return File(appFilesDir, kLatestBundleFilename)
    }

    /**
     * Method to delete all locally stored bundle, plus the latest version.
     */
    private fun deleteAnyStoredBundleAndVersion() {
        val bundlePath = bundlePath()
        if (bundlePath.exists()) {
            // The version file goes too, so the next fetch sees no stored version and downloads
            // instead of trusting a missing bundle.
            bundlePath.delete()
        }

        val latestVersionPath = File(appFilesDir, kLatestBundleVersionFile)
        if (latestVersionPath.exists()) {
            latestVersionPath.delete()
        }
    }

    /**
     * Tries to load a local bundle. If there's a local bundle, returns it, otherwise returns null
     */
    private fun loadLocalBundle(): Bundle? {
        var decodedBundle: Bundle ?= null

        val path = bundlePath()
        if (!path.exists())
            return null

        val gson = Gson()
        val jsonReader = JsonReader(FileReader(path))

        try {
            val result = gson.fromJson<JsonElement>(jsonReader, JsonElement::class.java)
            // A file holding a literal JSON null is treated as unusable, the same as a corrupt
            // one.
            if (result is JsonNull) {
                deleteAnyStoredBundleAndVersion()
            } else {
                val jsonBundle = result.asJsonObject
                decodedBundle = Bundle(jsonBundle, sessionInfo.currentOrg, cortexParser)
            }
        } catch (ex: Exception) {
            Log.e(TAG, "Unexpected exception while reading local bundle", ex)
            // Any read failure discards both files, including JSON that is not an object (which
            // makes asJsonObject throw). The next fetch then downloads rather than failing again.
            deleteAnyStoredBundleAndVersion()
        } finally {
            // Closes the reader on every path. closeQuietly swallows any error from close.
            jsonReader.closeQuietly()
        }

        return decodedBundle
    }

    /**
     * Compares a given version with any locally available stored version. When they differ I
     * return true, indicating that a new request to the server should be performed.
     */
    private fun shouldDownloadBundleWithVersion(bundleVersion: String): Boolean {
        // With no version file, a download is always requested.
        var shouldDownload = true
        val lastVersionFile = File(appFilesDir, kLatestBundleVersionFile)
        if (lastVersionFile.exists()) {
            try {
                val fis = FileInputStream(lastVersionFile)
                var latestVersion = ""
                val buffer = ByteArray(256)
                var numRead = 0

                // Chunks are appended until read returns -1 at end of stream.
                numRead = fis.read(buffer)
                while (numRead != -1) {
                    latestVersion += String(buffer, 0, numRead)
                    numRead = fis.read(buffer)
                }

                fis.close()

                // This is an exact string comparison. For example, a stored "12" against "12 "
                // counts as changed.
                shouldDownload = latestVersion != bundleVersion
            } catch (e: IOException) {
                Log.e(TAG, "An exception happened while verifying local bundle version", e)
            }
        }
        return shouldDownload
    }

    /**
     * fetchBundle will use the latest stored version and compare with the latest known server version,
     * and if they differ, it downloads. Otherwise it uses the saved bundle.
     */
    suspend fun fetchBundle(): CortexResult<Bundle> {
        val bundleVersion: String? = sessionInfo.bundleVersion

        // A known version that differs from the stored one downloads even when a local bundle
        // exists. With no known version, any local bundle is used as is.
        return if (bundleVersion != null && shouldDownloadBundleWithVersion(bundleVersion)) {
            downloadBundle(bundleVersion)
        } else {
            val loadedBundle = loadLocalBundle()
            if (loadedBundle != null) {
                 CortexResult.Success(loadedBundle)
            } else {
                /**
                 * At this point there's no usable local bundle. Delete any existing bundle
                 * (just in case) and download it again, if a version is known; otherwise
                 * an error is returned.
                 */
                deleteAnyStoredBundleAndVersion()

                // Reached when the stored version matched but the bundle file was missing or
                // unreadable.
                if (bundleVersion != null)
                    downloadBundle(bundleVersion)
                else {
                    // With no known version, nothing can be requested, so the error carries a null
                    // fault.
                    CortexResult.Error(null)
                }
            }
        }
    }

    /**
     * downloadBundle fetches the bundle through the org delegate and saves it locally
     */
    suspend fun downloadBundle(version: String): CortexResult<Bundle> {

        val downloadedBundleResult = orgDelegate.getBundle(version)

        return when (downloadedBundleResult) {
            is CortexResult.Success -> {

                val bundle = downloadedBundleResult.data
                // saveBundle only logs IO errors, so Success is returned even if nothing was
                // persisted.
                saveBundle(version, bundle)
                CortexResult.Success(Bundle(downloadedBundleResult.data, sessionInfo.currentOrg, cortexParser))
            }
            is CortexResult.Error -> {
                CortexResult.Error(downloadedBundleResult.fault)
            }
            null -> CortexResult.Error(null)
        }
    }

    /**
     * Stores the bundle and its version on the app files dir
     */
    suspend fun saveBundle(version: String, data: JsonElement): Any {
        // Moves the file IO onto the IO dispatcher. The block's result is returned as Any.
        return withContext(Dispatchers.IO) {
            try {
                // store bundle
                val bundleFile = bundlePath()
                if (!bundleFile.exists()) {
                    bundleFile.createNewFile()
                }

                val gson = Gson()
                val jsonWriter = JsonWriter(FileWriter(bundleFile))
                gson.toJson(data, jsonWriter)
                // The version is written only after the bundle. An IOException while writing the
                // bundle leaves the previous version file in place.
                jsonWriter.close()

                // store the version
                val latestVersionPath = File(appFilesDir, kLatestBundleVersionFile)
                // FileOutputStream truncates the file, replacing any earlier version.
                val fos = FileOutputStream(latestVersionPath)
                fos.write(version.toByteArray())
                fos.close()
            } catch (e: IOException) {
                Log.e(TAG, "Failed to store bundle attributes", e)
            }
        }
    }

}
