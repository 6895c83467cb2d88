/*
 * Stores and locates files under fixed subdirectories of the app's internal files directory. Each
 * save first calls deleteFile, which creates the subdirectory if needed and removes any file of
 * the same name, then writes the new content from a Bitmap or an InputStream. The logo, PDF and
 * asset saves delete the partial file and throw FileStorageException on failure, while the
 * thumbnail save only prints the error. The getters only build File paths and create no
 * directories, so callers must check exists() themselves.
 */
package com.lorvirix.axon.flask.utils

import android.content.Context
import android.graphics.Bitmap
import com.lorvirix.axon.flask.exceptions.FileStorageException
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

class FileUtils {

    companion object {
        const val CONFIGURATION_DIRECTORY = "/lorvirix/configuration"
        const val DOCUMENTS_DIRECTORY = "/lorvirix/documents"
        const val ASSETS_DIRECTORY = "/lorvirix/assets"
        const val PROFILE_DIRECTORY = "/lorvirix/profile"
        const val THUMBNAIL_FILENAME = "avatar.jpg"
        const val ERROR_CREATING_NEW_FOLDER_MSG = "Error creating new folder: "
        const val ERROR_DELETING_FILE_MSG = "Cannot delete the file: "
    }

    /**
     * A null bitmap does nothing and leaves any existing avatar in place. Otherwise the old avatar
     * is removed and a JPEG is written at quality 100. Write errors are printed and swallowed, so
     * a failed write may leave a partial file.
     */
    fun saveThumbnailToDevice(context: Context, bitmap: Bitmap?) {
        bitmap?.let { imageBitmap ->
            val file: File = deleteFile(context, PROFILE_DIRECTORY, THUMBNAIL_FILENAME)
            try {
                val fos = FileOutputStream(file)
                imageBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                fos.flush()
                fos.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getLocalThumbnailFile(context: Context) = getFile(context, PROFILE_DIRECTORY, THUMBNAIL_FILENAME)

    fun deleteThumbnailFromDevice(context: Context) {
        deleteFile(context, PROFILE_DIRECTORY, THUMBNAIL_FILENAME)
    }

    fun saveLogoToDevice(context: Context, filename: String, bitmap: Bitmap) {
        // A FileStorageException from deleteFile, for a folder or delete failure, is thrown before
        // the try, so it reaches the caller without cleanup.
        val file: File = deleteFile(context, CONFIGURATION_DIRECTORY, filename)
        var fos: FileOutputStream? = null
        try {
            fos = FileOutputStream(file)
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos)
            fos.flush()
            fos.close()
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            throw FileStorageException("Cannot save the file: ${file.name}")
        } finally {
            try {
                fos?.close()
            } catch (e1: IOException) {
                e1.printStackTrace()
            }
        }
    }

    fun savePdfToDevice(context: Context, filename: String, inputStream: InputStream) {
        // Copies the stream into the documents folder in 1024-byte chunks. The loop stops on the
        // first read that returns 0 or less, for example -1 at end of stream.
        val file: File = deleteFile(context, DOCUMENTS_DIRECTORY, filename)

        var out: OutputStream? = null
        try {
            out = FileOutputStream(file)
            val buf = ByteArray(1024)
            var n: Int
            while (inputStream.read(buf)
                    .also { n = it } > 0
            ) { out.write(buf, 0, n) }
            out.close()
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            // Removes the partly written file so that no truncated document remains under that
            // name.
            file.delete()
            throw FileStorageException("Cannot save the file: ${file.name}")
        } finally {
            // Ensure that the InputStreams are closed even if there's an exception.
            try {
                out?.close()
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }

        }
    }

    fun getLocalOrgLogo(context: Context) = getFile(context, CONFIGURATION_DIRECTORY, "orgLogo.png")

    fun getLocalStudyLogo(context: Context) = getFile(context, CONFIGURATION_DIRECTORY, "studyLogo.png")

    fun getLocalStudyPdf(context: Context) = getFile(context, DOCUMENTS_DIRECTORY, "consent.pdf")

    fun deleteConsentPDF(context: Context) {
        deleteFile(context, DOCUMENTS_DIRECTORY, "consent.pdf")
    }

    fun deleteConfigurationFile(context: Context, filename: String) {
        deleteFile(context, CONFIGURATION_DIRECTORY, filename)
    }

    fun saveAssetToDevice(context: Context, filename: String, inputStream: InputStream) {
        saveFile(context, ASSETS_DIRECTORY, filename, inputStream)
    }

    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is closed here.
     */
    private fun copyFile(input: InputStream, out: OutputStream) {
        val buffer = ByteArray(1024)
        var read: Int = input.read(buffer)
        while (read != -1) {
            out.write(buffer, 0, read)
            read = input.read(buffer)
        }
    }

    /**
     * The exists check keeps mkdirs from being called on a folder that is already there, because
     * mkdirs returns false for an existing directory and would trigger the exception.
     */
    private fun getFilesDir(context: Context, directory: String): File {
        val fileLogoDir = File(context.filesDir, directory)

        if (!fileLogoDir.exists()) {
            if (!fileLogoDir.mkdirs()) {
                throw FileStorageException("$ERROR_CREATING_NEW_FOLDER_MSG${fileLogoDir.name}")
            }
        }
        return fileLogoDir
    }

    /**
     * Returns the target File with nothing at that path, so callers can write it fresh. Throws
     * FileStorageException if the folder cannot be made or an existing file cannot be deleted.
     */
    private fun deleteFile(context: Context, dir: String, filename: String): File {
        val directory = getFilesDir(context, dir)

        val file = File(directory, filename)
        if (file.exists()) {
            if (!file.delete()) {
                throw FileStorageException("$ERROR_DELETING_FILE_MSG${file.name}")
            }
        }
        return file
    }

    /**
     * Unlike getFilesDir, this creates no directory, so the returned File may point to a missing
     * path.
     */
    private fun getFile(context: Context, directory: String, filename: String): File {
        val fileLogoDir = File(context.filesDir, directory)
        return File(fileLogoDir, filename)
    }

    /**
     * Uses the same copy loop and cleanup as savePdfToDevice, for any subdirectory. This method
     * closes the input stream on both success and failure.
     */
    private fun saveFile(context: Context, directory: String, filename: String, inputStream: InputStream) {
        val file: File = deleteFile(context, directory, filename)
        var out: OutputStream? = null
        try {
            out = FileOutputStream(file)
            val buf = ByteArray(1024)
            var n: Int
            while (inputStream.read(buf).also {
                    n = it
                } > 0) { out.write(buf, 0, n) }
            out.close()
            inputStream.close()
        } catch (e: Exception) {
            e.printStackTrace()
            file.delete()
            throw FileStorageException("Cannot save the file: ${file.name}")
        } finally {
            try {
                out?.close()
                inputStream.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Builds the path the same way getFile does, without creating the folder.
     */
    fun getAssetsDirectoryPath(context: Context): String {
        return File(context.filesDir, ASSETS_DIRECTORY).toString()
    }

}
