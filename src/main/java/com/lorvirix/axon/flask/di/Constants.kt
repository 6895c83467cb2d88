package com.lorvirix.axon.flask.di

/**
 * Every reader and writer of these preferences relies on this name, and renaming it leaves earlier
 * stored values unread.
 */
object Constants {
    /**
     * Shared Preferences name
     */
    const val SHARED_PREFERENCES_NAME = "FlaskPreferences"
}
