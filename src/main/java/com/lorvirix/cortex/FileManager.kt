/*
 * Resolves a directory for the current user under the app's internal or external files area,
 * creating it when needed, and deletes it. The external area counts only when it is mounted
 * read-write. Without a current user or a usable area, the path is null.
 */
package com.lorvirix.cortex

import android.content.Context
import android.os.Environment
import com.lorvirix.cortex.model.SessionInfo
import java.io.File

class FileManager(val context: Context, val sessionInfo: SessionInfo) {

    private fun filesDirectoryPath(external: Boolean): File? {

        var appFilesDir: File? = null

        if(external) {
            if (isExternalStorageReadable() && isExternalStorageWritable()) {
                appFilesDir = context.getExternalFilesDir(null)
            }
        } else {
            appFilesDir = context.getFilesDir()
        }

        return appFilesDir
    }

    private fun isExternalStorageReadable(): Boolean =
            Environment.getExternalStorageState() in
                    setOf(Environment.MEDIA_MOUNTED, Environment.MEDIA_MOUNTED_READ_ONLY)

    private fun isExternalStorageWritable(): Boolean =
            (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState())

    fun currentUserPath(external: Boolean): File? {
        sessionInfo.currentUser?.let { user ->
            filesDirectoryPath(external)?.let { filesPath ->
                val userPath = File(filesPath.path +
                        "${File.separator}" +
                        "${user.id.stringRepresentation()}"
                )

                // mkdirs gives false for a directory that already exists, so existence is checked
                // first; a failed creation yields null.
                if (!userPath.exists() && !userPath.mkdirs()) {
                    return null
                }

                return userPath
            }
        }
        return null
    }

    /**
     * Deletes the user directory together with its contents; gives false if anything remains.
     * Having no path gives true.
     */
    fun deleteCurrentUserDiskCache(external: Boolean): Boolean {
        // currentUserPath creates the directory when it is absent, so any non-null path already
        // exists here; no user or no storage gives true.
        return currentUserPath(external)?.takeIf {
            it.exists()
        }?.deleteRecursively()?: true
    }
}
