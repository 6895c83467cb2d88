/*
 * Keeps an encrypted file cache in the current user's directory, which FileManager supplies, plus
 * an in-memory map from file name to File that every read checks before touching disk. Writes run
 * saveImage, then saveData, then encryptAndSaveData, which encrypts through Cryptor on the IO
 * dispatcher and records the name. Reads run getImageFromFile and then getDecryptedData, and both
 * return null for a name that is not in the map. A bus event that carries a fingerprint and key
 * reaches recheckFingerprintAndKey, which wipes the user cache when the stored fingerprint differs
 * and then rebuilds the map from the directory listing.
 */
package com.lorvirix.cortex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.util.Pair
import com.lorvirix.cortex.crypto.Cryptor
import com.lorvirix.cortex.event.Event
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.DataSource
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.internal.closeQuietly

/**
 * The class is its own CoroutineScope on Dispatchers.IO with one parent Job, so the bus listener
 * and every saveData launch run off the caller's thread under that job.
 */
class AssetManager(private val cryptor: Cryptor, private val fileManager: FileManager, private val notificationBus: NotificationBus) : CoroutineScope {

    companion object {
        const val TAG = "AssetManager"
        const val kUseExternalStorage = false
        const val kFingerprintFileName = "fgrprnt"
    }

    private val job: CompletableJob = Job()
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Only names in this map count as cached. encryptAndSaveData and updateInventory add entries,
     * deleteAllFilesMatchingRegularExpression removes them, and each fingerprint recheck rebuilds
     * the map. ConcurrentHashMap lets IO coroutines and callers use it without extra locking.
     */
    private val fileInventory: MutableMap<String, File> = ConcurrentHashMap()

    init {
        // Listening starts as soon as the object is built; events with any other code are only
        // logged.
        launch {
            notificationBus.listen {
                Log.d(TAG, "New event received: ${it.code}")
                if (it.code == "kMDNotificationAPIFingerprintAndSecretDidChange") {
                    onFingerPrintChangedEvent(it)
                }
            }
        }
    }

    /**
     * Returns null when there is no user directory, no stored fingerprint file, or the read fails;
     * the bytes are decoded as UTF-8.
     */
    private fun getFingerprint(): String? {
        val fileDir = fileManager.currentUserPath(kUseExternalStorage) ?: return null
        val file = File(fileDir.path, kFingerprintFileName)
        if (!file.exists()) { return null }
        var inputStream: FileInputStream? = null
        var result: String? = null
        try {
            inputStream = FileInputStream(file)
            val bytes = ByteArray(inputStream.available())
            inputStream.read(bytes)
            result = bytes.toString(Charsets.UTF_8)
        } catch (ioe: IOException) {
            Log.e(TAG, "Unexpected exception while reading finger print", ioe)
        } finally {
            if (inputStream != null) {
                inputStream.closeQuietly()
            }
        }

        return result
    }

    /**
     * Null or empty values are ignored; a FileOutputStream opened without append replaces any
     * earlier fingerprint.
     */
    private fun saveFingerprint(fingerprint: String?) {
        if (fingerprint.isNullOrEmpty()) { return }
        val fileDir = fileManager.currentUserPath(kUseExternalStorage) ?: return
        val file = File(fileDir.path, kFingerprintFileName)
        var outputStream: FileOutputStream? = null
        try {
            outputStream = FileOutputStream(file)
            outputStream.write(fingerprint.toByteArray(Charsets.UTF_8))
        } catch (ioe: IOException) {
            Log.e(TAG, "Unexpected exception while saving finger print", ioe)
        } finally {
            if (outputStream != null) {
                outputStream.closeQuietly()
            }
        }
    }

    /**
     * Clearing first drops names of files that have left the disk; with no user directory the map
     * stays empty, so every cached read returns null.
     */
    private fun updateInventory() {
        fileInventory.clear()

        fileManager.currentUserPath(kUseExternalStorage)?.let { dir ->
            dir.listFiles()?.forEach {
                fileInventory[it.name] = it
            }
        }
    }

    /**
     * Only regular files directly in the user directory are tested, and the whole name must match:
     * Regex("img_.*") removes img_1 but not a_img_1. The map entry is removed whatever delete()
     * returns.
     */
    fun deleteAllFilesMatchingRegularExpression(regex: Regex) {

        fileManager.currentUserPath(kUseExternalStorage)?.let { dir ->

            dir.listFiles()?.forEach {
                if (!it.isFile) return@forEach
                if (it.name.matches(regex)) {
                    val fileToDelete = File(dir, it.name)
                    fileToDelete.delete()
                    fileInventory.remove(it.name)
                }
            }
        }
    }

    /**
     * Failures are logged and swallowed, so callers cannot tell whether the write succeeded; the
     * name is recorded only after encryptFile returns normally.
     */
    suspend fun encryptAndSaveData(data: ByteArray, path: File) {
        try {
            withContext(Dispatchers.IO) {
                cryptor.encryptFile(data, path)
                fileInventory[path.name] = path
            }
        } catch (e: Exception) {
            Log.e(TAG, "Unexpected exception while trying to encrypt/save file $path", e)
        }
    }

    /**
     * Slashes become underscores before lookup, so "a/b" is read from file a_b. Returns null if
     * the name is not in the map, there is no user directory, the file is gone, or decryption
     * throws.
     */
    suspend fun getDecryptedData(filename: String): ByteArray? {
        val cleanName = filename.replace("/", "_")
        val isCached = fileInventory.containsKey(cleanName)
        val path = fileManager.currentUserPath( kUseExternalStorage)
        if (!isCached || path == null) { return null }
        val nameAndPath = File(path.path, cleanName)
        if (nameAndPath.exists()) {
            try {
                return withContext(Dispatchers.IO) {
                    val inputStream = cryptor.decryptFile(nameAndPath)
                    inputStream.readBytes()
                }
            } catch (e: Exception) {
                Log.e(TAG, "Unexpected exception while trying to decrypt file $filename", e)
            }
        }
        return null
    }

    /**
     * Checks the map under the same slash-to-underscore name before any decryption; a decoded
     * image is tagged DataSource.Cache.
     */
    suspend fun getImageFromFile(filename: String): Pair<Bitmap, DataSource>? {
        if (fileInventory[filename.replace("/", "_")] == null) {
            return null
        }

        val result = getDecryptedData(filename)
        result?.let {
            return Pair(BitmapFactory.decodeByteArray(result, 0, result.size), DataSource.Cache)
        }
        return null
    }

    /**
     * Looks up the name exactly as given, without the slash replacement the read methods apply.
     */
    fun isFileCachedWithFileName(fileName: String): Boolean {
        return fileInventory[fileName] != null
    }

    /**
     * Returns false when origin is missing or equal to destination; otherwise returns the result
     * of renameTo.
     */
    fun moveFile(origin: File, destination: File): Boolean {
        if (origin.exists()) {
            return if (origin == destination) {
                false
            } else {
                origin.renameTo(destination)
            }
        }

        return false
    }

    suspend fun onFingerPrintChangedEvent(event: Event) {
        Log.d("Event", "${TAG} onFingerPrintChangedEvent: ${event.code} ")
        // The bundle's "object" entry is cast to a map that holds "fingerprint" and "key" strings;
        // a missing entry ends the handler quietly.
        val obj = event.data?.getSerializable("object") ?: return
        val fingerprint = ((obj as Map<*, *>)["fingerprint"]) as String?
        val key = obj["key"] as String?
        recheckFingerprintAndKey(fingerprint, key)
    }

    suspend fun recheckFingerprintAndKey(fingerprint: String?, key: String?) {

        // Both values must be non-empty; after this check the key is not used.
        if (fingerprint.isNullOrEmpty() || key.isNullOrEmpty()) return

        withContext(Dispatchers.IO) {

            // If the stored fingerprint doesn't match the new one, invalidate the disk cache.
            val storedFingerprint = getFingerprint()
            // A missing fingerprint file counts as a change. On a first run, stored null and new
            // "abc" deletes the cache and saves "abc", and a later call with "abc" keeps the
            // files.
            if (storedFingerprint == null || !(storedFingerprint == fingerprint)) {
                fileManager.deleteCurrentUserDiskCache(kUseExternalStorage)
                saveFingerprint(fingerprint)
            }
            // Runs on every accepted call so the map matches the directory after any deletion.
            updateInventory()
        }
    }

    /**
     * Returns at once, because encryption runs in a launched coroutine and the file may not be in
     * the map yet. The filename is used as given, while reads turn slashes into underscores.
     */
    fun saveData(data: ByteArray, filename: String) {
        val path = fileManager.currentUserPath(kUseExternalStorage) ?: return
        val file = File(path.path, filename)
        launch {
            encryptAndSaveData(data, file)
        }
    }

    fun saveImage(
        image: Bitmap,
        format: Bitmap.CompressFormat,
        quality: Int,
        fileName: String
    ) {
        val stream = ByteArrayOutputStream()
        // Nothing is saved when compress returns false.
        if (image.compress(format, quality, stream)) {
            saveData(stream.toByteArray(), fileName)
        }
    }
}
