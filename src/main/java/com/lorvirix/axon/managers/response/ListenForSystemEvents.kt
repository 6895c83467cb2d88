package com.lorvirix.axon.managers.response

import android.util.Log
import com.lorvirix.axon.MdAxon

/**
 * This method listens for User events such as login, logout, update, and file upload progress
 * */
suspend fun UserResponseUploader.listenForSystemEvents() {
    notificationBus.listen {
        Log.d("TaskUploader", "Receiving system wide event ${it.code}")
        // Only these four codes are handled; any other event code is ignored after being logged.
        when(it.code) {
            "kMDNotificationUserDidLogout" -> onUserLogoutEvent()
            "kMDNotificationUserDidLogin" -> onUserLoginEvent()
            MdAxon.NotificationAuthEntityChanged -> onNewUserEvent(it)
            "kMDNotificationUploadOperationProgress" -> onFileUploadProgressEvent(it)
        }
    }
}
