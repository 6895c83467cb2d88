/*
 * Base activity that applies the user's preferred locale to its context before creation and blocks
 * screen capture once onCreate runs. getLocalizedString resolves strings against the same stored
 * preference.
 */
package com.lorvirix.axon.flask.ui

import android.content.Context
import android.content.ContextWrapper
import android.os.Bundle
import android.util.Log
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.disableScreenCapture
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.toLocale
import com.lorvirix.axon.flask.utils.wrap
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import org.koin.android.ext.android.inject

open class StyledAppCompatActivity : AppCompatActivity() {

    private val preferences: PatientAppPreferences by inject()

    override fun attachBaseContext(newBase: Context) {

        Log.d("***", "attachBaseContext: " + preferences.preferredLocale)

        // With no stored locale the context is used unchanged, so resources follow the device
        // language.
        if (preferences.preferredLocale != null) {
            super.attachBaseContext(ContextWrapper(newBase).wrap(preferences.preferredLocale!!.toLocale()))
        } else {
            super.attachBaseContext(newBase)
        }
    }

    /**
     * The preference is read at call time, not taken from the locale applied in attachBaseContext.
     */
    fun getLocalizedString(@StringRes resId: Int): String {

        return this.getLocalizedString(preferences.preferredLocale, resId)

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        disableScreenCapture()
    }
}
