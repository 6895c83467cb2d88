package com.lorvirix.axon.ui.taskrunner

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import com.lorvirix.axon.R

/**
 * It extends from [TaskRunnerActivity] because its the same that we need for task runner, but it adds a moment
 * where we print the consent to a PDF file.
 */
class ConsentRunnerActivity : TaskRunnerActivity() {

    private var savingConsentDialog: AlertDialog? = null

    /**
     * A completed run stays open until the consent PDF is written. Any other close happens at
     * once.
     */
    override fun close(completed: Boolean) {
        if (completed) {

            // The dialog is not cancelable, so it cannot be dismissed while the PDF is being
            // written.
            savingConsentDialog =
                AlertDialog.Builder(this)
                    .setCancelable(false)
                    .setTitle(
                        localizationUtils.getLocalizedString(
                            this,
                            R.string.md_saving_consent
                        )
                    )
                    .setMessage(
                        localizationUtils.getLocalizedString(
                            this,
                            R.string.md_please_wait
                        )
                    ).create()

            savingConsentDialog?.show()

            viewModel.printConsentPdfFile {
                savingConsentDialog?.dismiss()
                // The activity closes only once the PDF callback fires.
                super.close(completed)
            }
        }
        else
            super.close(completed)

    }
    override fun onStop() {
        // The reference is cleared here, so a later dismiss from the PDF callback finds null and
        // does nothing.
        savingConsentDialog?.apply {

            if (isShowing)
                dismiss()

            savingConsentDialog = null
        }
        super.onStop()
    }

    /**
     * Static nested class to cache methods and properties related to this class.
     */
    companion object {

        /**
         * Convenience method to generate a consent runner intent.
         *
         * param context An activity context.
         * @return A consent runner intent.
         */
        fun newIntent(context: Context): Intent {
            return Intent(
                context, ConsentRunnerActivity::class.java
            ).apply {
                // With CLEAR_TOP, activities above an existing instance are removed, so another
                // copy is not stacked on top.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }
    }
}
