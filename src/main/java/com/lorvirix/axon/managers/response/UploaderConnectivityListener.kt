package com.lorvirix.axon.managers.response

import android.util.Log
import com.lorvirix.axon.managers.network.NetworkConnectivityManager
import kotlinx.coroutines.launch

/**
 * This class listens for changes in connectivity i.e,
 * if it was connected or disconnected
 * */
class UploaderConnectivityListener(private val uploader: UserResponseUploader) :
    NetworkConnectivityManager.NetworkConnectivityListener {

    /**
     * Whenever network connection is available, the uploader job is re-initialized using
     * [UserResponseUploader.initJob] and the pending responses are uploaded
     * */
    override fun onConnected() {
        Log.d("TaskUploader", "Network connected!")
        // Re-initialize before launching, so the new uploads start under a fresh job after
        // onDisconnected has cancelled the previous uploads.
        uploader.initJob()
        uploader.launch { uploader.uploadPendingResponses() }
    }

    /**
     * This cancels all the pending response uploads of the [UserResponseUploader]
     * */
    override fun onDisconnected() {
        // Counted before cancelling, so the log shows how many child uploads are about to be
        // dropped.
        Log.d("TaskUploader", "Network disconnected! Pending uploads : ${uploader.uploaderJob.children.count()}")
        uploader.cancelAllPendingResponseUploads()
    }
}
