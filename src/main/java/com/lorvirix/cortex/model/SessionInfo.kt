package com.lorvirix.cortex.model

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import com.lorvirix.cortex.event.NotificationBus
import com.lorvirix.cortex.model.contextobjects.Account
import com.lorvirix.cortex.model.contextobjects.Org
import com.lorvirix.cortex.model.primitives.ObjectId

/**
 * Base contextual information about the current session, such
 * as custom headers, CSRF token, current org and user, etc.
 *
 */
class SessionInfo(
        private val notificationBus: NotificationBus
) {
    /**
     * Retrieve an object id from the current org, falling back to the explicitly set one
     */
    var orgId: ObjectId?
        get() {
            // An org loaded into the session takes precedence, so the explicitly set id is only
            // returned while currentOrg is null.
            return currentOrg?.id ?: _orgId
        }
        set(value) {
            // Only the fallback is written, so reading orgId back gives the current org's id
            // whenever an org is loaded.
            _orgId = value
        }


    /**
     * Set, or retrieve, org strings locale
     */
    var locale: String?
        get() { return config?.preferredLocale }
        set(value) { config?.preferredLocale = value }

    /**
     * Perform basic configuration of several (hooked up) data members.
     */
    fun configureWith(context: Context, config: CortexConfig) {
        // Stored first, so locale reads and writes use this config even if one of the checks below
        // throws.
        this.config = config

        try {
            val applicationInfo: ApplicationInfo = context.packageManager.getApplicationInfo(context.packageName,
                    PackageManager.GET_META_DATA)

            val metadata = applicationInfo.metaData

            // A value already set on config wins. Manifest meta-data only fills values that are
            // null or empty.
            if (config.baseUrl.isNullOrEmpty()) {
                config.baseUrl = metadata?.getString("lorvirix.BaseUrl")
            }
            if (config.orgName.isNullOrEmpty()) {
                config.orgName = metadata?.getString("lorvirix.Organization")
            }
            if (config.clientKey.isNullOrEmpty()) {
                config.clientKey = metadata?.getString("lorvirix.ClientKey")
            }

        } catch (e: PackageManager.NameNotFoundException) {
            // If the package cannot be found, only the manifest fallback is skipped. The checks
            // below still decide.
            e.printStackTrace()
        }

        // These checks run after the fallback, so a value from either source satisfies them.
        if (config.baseUrl.isNullOrEmpty()) {
            throw IllegalStateException("Please provide a value for 'baseUrl' param, it cannot be null or empty")
        }

        if (config.orgName.isNullOrEmpty()) {
            throw IllegalStateException("Please provide a value for 'org' param, it cannot be null or empty")
        }

        if (config.clientKey.isNullOrEmpty()) {
            throw IllegalStateException("Please provide a value for 'clientKey' param, it cannot be null or empty")
        }
    }

    /* Data Members */

    private var _orgId: ObjectId? = null

    var config: CortexConfig? = null
    var headers = mutableMapOf<String, String>()
    var currentOrg: Org? = null
    var currentUser: Account? = null
    var csrfToken: String? = null
    var invitationToken: String? = null
    var fcmRegid: String? = null
    var bundleVersion: String? = null

    var schemasETag: String? = null
        get() {
            // Same precedence as orgId: the current org's ETag is used before the stored one.
            return currentOrg?.schemasETag ?: field
        }
        set(value) {
            field = value
        }

    /**
     * Remove the logged user information from the session and broadcast
     */
    fun cleanUpLoggedOutUserAndNotify() {
        // Both are cleared before the broadcast, so listeners already see a logged-out session.
        currentUser = null
        currentOrg = null
        notificationBus.broadcast("kMDNotificationUserDidLogout")
    }
}
