/*
 * Reports whether the given context currently holds one permission, as a LiveData that emits
 * Granted or Denied with the permission's name. The check runs each time the LiveData gains its
 * first active observer, so a grant made meanwhile shows up when the screen is observed again.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.permission

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData

/**
 * Checks the permission status of an Application context with given permission
 */
class PermissionRequestListener(
        private val context: Context,
        private val permissionToListen: String
) : LiveData<PermissionStatus>() {

    /**
     * postValue hands the result to the main thread later, so observers receive it after onActive
     * has returned, not during it.
     */
    private fun checkPermissionStatus() {
        if (ContextCompat.checkSelfPermission(context, permissionToListen) == PackageManager.PERMISSION_GRANTED) {
            this.postValue(PermissionStatus.Granted(permissionToListen))
        } else {
            this.postValue(PermissionStatus.Denied(permissionToListen))
        }
    }

    override fun onActive() {
        checkPermissionStatus()
    }
}
