/*
 * Shows a form error message with a retry button and an optional cancel button, and returns the
 * user's choice to the activity that started it. Both buttons end the screen through
 * setResultAndFinish. It always reports RESULT_OK and puts the chosen action in the
 * EXTRA_ERROR_ACTION extra, so callers must read that extra rather than the result code.
 */
package com.lorvirix.axon.flask.ui.error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.android.ext.android.inject

class FormErrorActivity: StyledAppCompatActivity(){

    private val localizationUtils by inject<LocalizationUtils>()


    /**
     * If the screen is left with back instead, the caller receives RESULT_CANCELED and no data.
     */
    private fun setResultAndFinish(result: Int) {
        val intent = Intent().apply { putExtra(AppConstants.EXTRA_ERROR_ACTION, result) }
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When this returns true, onCreate stops before the layout is set, so none of the view
        // lookups below run.
        if (willRedirectToLaunchActivity(savedInstanceState))
            return

        setContentView(R.layout.activity_form_server_error)

        val showCancel = intent.extras?.getBoolean(AppConstants.EXTRA_ERROR_SHOW_CANCEL, false) ?: false

        // With no extras at all the message is null; if only this key is missing, it is an empty
        // string.
        val formErrorMsg = intent.extras?.getString(AppConstants.EXTRA_FORM_ERROR_MSG, "")


        if (showCancel) {
            findViewById<MaterialButton>(R.id.cancelButton).visibility = View.VISIBLE
        }

        // set msg
        findViewById<TextView>(R.id.msgTextView).text = formErrorMsg

        findViewById<MaterialButton>(R.id.retryButton).text = localizationUtils.getLocalizedString(this,R.string.retry_button_text )
        findViewById<MaterialButton>(R.id.cancelButton).text = localizationUtils.getLocalizedString(this,R.string.cancel_button_text )

        // result codes: 1 = retry, 3 = cancel
        findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
            setResultAndFinish(AppConstants.EXTRA_ERROR_RETRY_ACTION)
        }

        findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            setResultAndFinish(AppConstants.EXTRA_ERROR_CANCEL_ACTION)
        }



    }
}
