/*
 * Shows the study welcome screen: a localized title with the current study name, plus two links
 * that open or email the consent PDF. The links appear only while the PDF file exists on disk.
 * That is checked once when the view is created and again each time the view model signals that
 * the consent download finished. Both link handlers turn the same local file into a FileProvider
 * content URI, hand it to a system chooser, and show a toast if no app can take the intent.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences

import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getViewModel

import kotlin.LazyThreadSafetyMode

class WelcomeIntroFragment : Fragment() {

    companion object {
        const val TAG = "WelcomeMainFragment"
    }

    /**
     * Created on first access; it is only touched from fragment callbacks on the main thread, so
     * no lazy locking is used.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) {
        getViewModel<WelcomeIntroViewModel>()
    }

    private val preferences: PatientAppPreferences by lazy(LazyThreadSafetyMode.NONE) {
        // Resolved from Koin's root scope rather than a fragment-bound scope.
        getKoin()._scopeRegistry.rootScope.get<PatientAppPreferences>()
    }

    private fun emailConsentButton() {
        try {
            Intent(Intent.ACTION_SEND).apply {
                type = "vnd.android.cursor.dir/email"
                // The PDF is attached as a content URI; the authority must match the FileProvider
                // declared for this package. Only ActivityNotFoundException is caught, so a
                // getUriForFile failure is not handled here.
                putExtra(
                    Intent.EXTRA_STREAM, FileProvider.getUriForFile(
                        requireContext(),
                        "${requireActivity().applicationContext.packageName}.fileprovider",
                        viewModel.studyPdf
                    )
                )
                // Inside apply, this is the intent being built, so the chooser wraps it.
                startActivity(Intent.createChooser(this, "Send Consent Document"))
            }
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No activity to handle intent: $e")
            Toast.makeText(
                activity,
                R.string.fragment_welcome_no_email_app,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Formats resources in the user's preferred locale instead of the device locale.
     */
    private fun getLocalizedString(resId: Int, vararg formatArgs: Any?) =
        requireContext().getLocalizedString(preferences.preferredLocale, resId, *formatArgs)

    private fun readConsentButton() {
        try {
            val activity = requireActivity()
            val file = viewModel.studyPdf
            Intent(Intent.ACTION_VIEW).apply {
                // Pairing the content URI with the PDF MIME type lets the chooser list only apps
                // that declare PDF viewing.
                setDataAndType(
                    FileProvider.getUriForFile(
                        requireContext(),
                        "${activity.applicationContext.packageName}.fileprovider",
                        file
                    ),
                    "application/pdf"
                )
                // The read grant lets the chosen viewer open the content URI, and NO_HISTORY keeps
                // it out of the back stack once the user leaves it.
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY
                activity.startActivity(Intent.createChooser(this, "Open File"))
            }
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No activity to handle intent: $e")
            Toast.makeText(
                activity,
                R.string.fragment_welcome_no_pdf_reader,
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun updateButtons() {
        // Both links are shown or hidden together, based only on whether the file exists right
        // now.
        if (viewModel.studyPdf.exists()) {
            requireView().findViewById<TextView>(R.id.consentReadText).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.consentEmailText).visibility = View.VISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.consentReadText).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.consentEmailText).visibility = View.GONE
        }
    }

    private fun updateStringLocale() {
        // The title resource takes the study name as its format argument.
        requireView().findViewById<TextView>(R.id.studyTitle).text =
            getLocalizedString(R.string.fragment_welcome_main_title, preferences.currentStudyName)
        requireView().findViewById<TextView>(R.id.consentReadText).text =
            getLocalizedString(R.string.fragment_welcome_main_read_consent)
        requireView().findViewById<TextView>(R.id.consentEmailText).text =
            getLocalizedString(R.string.fragment_welcome_main_email_consent)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        return inflater.inflate(R.layout.fragment_welcome_intro, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        view.findViewById<TextView>(R.id.consentReadText).setOnClickListener {
            readConsentButton()
        }

        view.findViewById<TextView>(R.id.consentEmailText).setOnClickListener {
            emailConsentButton()
        }

        // Sets the initial state before any download event arrives; texts are set once and never
        // change after that.
        updateButtons()
        updateStringLocale()

        // Each download-complete event re-checks the file, so the links appear without reopening
        // the screen.
        observe(viewModel.consentFileDownloaded) {
            updateButtons()
        }
    }
}
