/*
 * Shows a server-error screen whose choices go back to the calling activity as a result. The view
 * model's networkAvailable LiveData gates each result: retry and cancel finish the activity only
 * while the network is reported available, and regaining the network after a loss triggers retry
 * by itself. The result intent carries the chosen action, the error source copied from the launch
 * intent and a task-completed flag. Button and message texts are set again on each resume, and
 * back navigation is ignored.
 */
package com.lorvirix.axon.flask.ui.error

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.button.MaterialButton
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.ui.StyledAppCompatActivity
import com.lorvirix.axon.flask.ui.extensions.willRedirectToLaunchActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.observe
import org.koin.androidx.viewmodel.ext.android.viewModel

class ServerErrorActivity : StyledAppCompatActivity() {
    private val viewModel: ErrorViewModel by viewModel()

    private fun setResultAndFinish(result: Int) {
        // Unless the network is reported available, this does nothing and the screen stays open,
        // so taps made while offline are dropped.
        if (viewModel.networkAvailable.value == true) {
            val intent = Intent()
            intent.putExtra(AppConstants.EXTRA_ERROR_ACTION, result)
            // Forwards the caller's error source, falling back to the general-error source when
            // the launch intent has none.
            intent.putExtra(AppConstants.SERVER_ERROR_SOURCE, getIntent().getIntExtra(AppConstants.SERVER_ERROR_SOURCE, AppConstants.SERVER_ERROR_SOURCE_GENERAL_ERROR))
            intent.putExtra("TaskRunnerActivity.ExtraTaskCompleted", true)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }

    private fun showCancelNotificationDialog() {
        // Confirming sends the cancel action; the negative button has no handler of its own.
        MaterialDialog.Builder(this)
                .title(R.string.cancel_confirmation_dialog_title)
                .content(R.string.main_no_network)
                .theme(Theme.LIGHT)
                .negativeText(R.string.cancel_button_text)
                .positiveText(R.string.okay_button_text)
                .onPositive { _, _ -> setResultAndFinish(AppConstants.EXTRA_ERROR_CANCEL_ACTION) }
                .build()
                .show()
    }

    private fun updateStringsToPreferredLocale(){
        findViewById<TextView>(R.id.msgTextView)?.also { itTextView ->
            itTextView.text = getLocalizedString(R.string.contact_server_error)
        }
        findViewById<MaterialButton>(R.id.retryButton)?.also { itMaterialButton ->
            itMaterialButton.text = getLocalizedString(R.string.retry_button_text)
        }
        findViewById<MaterialButton>(R.id.cancelButton)?.also { itMaterialButton ->
            itMaterialButton.text = getLocalizedString(R.string.cancel_button_text)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Returning before setContentView means a redirected instance never inflates its layout or
        // registers observers.
        if (willRedirectToLaunchActivity(savedInstanceState))
            return

        setContentView(R.layout.activity_contact_server_error)

        // Records whether the last observed value was false, so retry fires only on a
        // false-to-true transition: values true, false, true finish on the third, while an initial
        // true does not.
        var networkWasLost = false
        observe(viewModel.networkAvailable) {
            if (it && networkWasLost) {
                setResultAndFinish(AppConstants.EXTRA_ERROR_RETRY_ACTION)
            }
            networkWasLost = !it
        }

        var showCancel = false

        intent.extras?.getBoolean(AppConstants.EXTRA_ERROR_SHOW_CANCEL, false)?.also {
            showCancel = it
        }

        // The cancel button becomes visible only when the launch extras set the show-cancel flag
        // to true.
        if (intent.extras?.getBoolean("TaskRunnerActivity.ExtraTaskCompleted") != null && showCancel) {
            val btCancel = findViewById<MaterialButton>(R.id.cancelButton)
            btCancel.visibility = View.VISIBLE
        }

        findViewById<MaterialButton>(R.id.retryButton).setOnClickListener {
            setResultAndFinish(AppConstants.EXTRA_ERROR_RETRY_ACTION)
        }

        findViewById<MaterialButton>(R.id.cancelButton).setOnClickListener {
            showCancelNotificationDialog()
        }
    }

    override fun onResume() {
        super.onResume()
        // Texts are applied on every resume, replacing the layout's text.
        updateStringsToPreferredLocale()
    }

    // Back navigation is disabled on this screen.
    override fun onBackPressed() {
    }


}
