package com.lorvirix.cortex.event

import android.os.Bundle
import com.lorvirix.cortex.model.Fault

/**
 * Event class is used by the Notification Bus to communicate different application events around the library
 * For example sending a "kMDNotificationUserDidLogin" event after a successful login
 */
data class Event(val code: String, val fault: Fault? = null, val data: Bundle? = null)
