/*
 * Result of a permission check, carrying the checked permission's name.
 */
package com.lorvirix.axon.ui.taskrunner.fragments.permission

sealed class PermissionStatus {
    data class Granted(val permission: String = ""): PermissionStatus()
    data class Denied(val permission: String = ""): PermissionStatus()
}
