/*
 * Shows the screen reached after consent is finished. From it the user can open the signed consent
 * PDF, email it, or close the activity. The view model is added as a lifecycle observer in
 * onCreate. It is then asked in onActivityCreated to load the consent document for the study id
 * taken from the host activity's intent extras. Its success and failure results are observed from
 * onViewCreated: success makes the three buttons visible and failure shows a snackbar. Viewing and
 * emailing both read the view model's completedConsent and share the file through a FileProvider
 * whose authority is the package name plus ".fileprovider".
 */
package com.lorvirix.axon.flask.ui.tasks.consent

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.model.primitives.ObjectId

import org.koin.android.ext.android.get
import org.koin.androidx.viewmodel.ext.android.getViewModel

import java.io.File

import kotlin.LazyThreadSafetyMode

class ConsentCompleteFragment : Fragment() {
    /**
     * Each dependency is resolved on first use; NONE skips locking because lifecycle callbacks and
     * click listeners all run on the main thread.
     */
    private val viewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<ConsentCompleteViewModel>() }
    private val preferences by lazy(LazyThreadSafetyMode.NONE) { get<PatientAppPreferences>() }
    private val localizationUtils by lazy(LazyThreadSafetyMode.NONE) { get<LocalizationUtils>() }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Precondition: the host activity's intent must carry a serializable "study_object_id"; if
        // it is missing, the null result fails the cast to the non-null ObjectId and throws.
        viewModel.loadTaskConsentDocument(requireActivity().intent.extras?.getSerializable("study_object_id") as ObjectId)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The observer is registered before onActivityCreated triggers the load, so the view model
        // already receives lifecycle events when loading starts.
        lifecycle.addObserver(viewModel)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_consent_complete, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<Button>(R.id.viewButton).setOnClickListener {
            viewConsent()
        }
        requireView().findViewById<Button>(R.id.emailButton).setOnClickListener {
            emailConsent()
        }
        requireView().findViewById<Button>(R.id.skipButton).setOnClickListener {
            skipConsent()
        }
        // Inside apply, this is the view model, so the fragment receiver must be qualified to pass
        // the fragment as the observing owner.
        viewModel.apply {
            // The loaded Consent value is ignored here; the click handlers later read it again
            // from completedConsent.
            this@ConsentCompleteFragment.observe(getLoadConsentSuccess()) { _: Consent ->
                onConsentDocumentLoaded()
            }
            this@ConsentCompleteFragment.observe(loadConsentFailure) { it: String ->
                onError(it)
            }
        }

        // All visible texts come from localizationUtils at runtime instead of from the layout's
        // own strings.
        requireView().findViewById<TextView>(R.id.title).text = localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_toolbar_title)
        requireView().findViewById<TextView>(R.id.description).text = localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_text)
        requireView().findViewById<Button>(R.id.viewButton).text = localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_button_label_view)
        requireView().findViewById<Button>(R.id.emailButton).text = localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_button_label_email)
        requireView().findViewById<Button>(R.id.skipButton).text = localizationUtils.getLocalizedString(requireContext(), R.string.consent_done)
    }

    private fun onError(errorMessage: String) {
        AppUtils.createStyledSnackbar(requireView().findViewById<ConstraintLayout>(R.id.rootContainer), errorMessage, 0, -1).show()
    }

    /**
     * Buttons are revealed only after a successful load; a failed load leaves them as the layout
     * defines them.
     */
    private fun onConsentDocumentLoaded() {
        requireView().findViewById<Button>(R.id.viewButton).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.emailButton).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.skipButton).visibility = View.VISIBLE
    }

    private fun skipConsent() {
        requireActivity().apply {
            //close the keyboard if it's currently open
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(requireView().windowToken, 0)
            // RESULT_OK is set before finish so the launching screen receives it as the activity's
            // result.
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    private fun viewConsent() {
        try {
            val consent = viewModel.completedConsent
            if (consent != null) {
                // Only the URI's path part is used; the !! throws NullPointerException if the URI
                // has no path, and the catch below does not handle that.
                val file = File(consent.uri.path!!)
                val viewIntent = Intent(Intent.ACTION_VIEW)
                viewIntent.setDataAndType(FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file), "application/pdf")
                // NO_HISTORY keeps the viewer out of the back stack; GRANT_READ lets the chosen
                // app read the content URI.
                viewIntent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_GRANT_READ_URI_PERMISSION

                startActivity(Intent.createChooser(viewIntent, localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_open_file)))
            } else {
                onError(localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_not_available))
            }
        } catch (e: ActivityNotFoundException) {
            onError(localizationUtils.getLocalizedString(requireContext(), R.string.signed_consents_no_pdf_app_available))
        }
    }

    private fun emailConsent() {
        val consent = viewModel.completedConsent

        if (consent != null) {
            val emailIntent = Intent(Intent.ACTION_SEND)
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // The chooser lists apps that accept this MIME type for ACTION_SEND.
            emailIntent.type = "vnd.android.cursor.dir/email"

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, localizationUtils.getLocalizedString(requireContext(), R.string.signed_consents_email_subject))
            // If no study name is stored, the message placeholder is filled with an empty string.
            emailIntent.putExtra(Intent.EXTRA_TEXT, localizationUtils.getLocalizedString(requireContext(), R.string.signed_consents_email_message, preferences.currentStudyName.orEmpty()))

            // Here the whole URI string, not just its path, becomes the file path passed to
            // FileProvider.
            val file = File(consent.uri.toString())
            emailIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".fileprovider", file))

            try {
                // A quantity of 1 selects the singular plural form and also fills the count
                // placeholder, since exactly one document is attached.
                val attachedFileCount = 1
                startActivity(Intent.createChooser(emailIntent, resources.getQuantityString(R.plurals.email_subject_consent_documents, attachedFileCount, attachedFileCount)))
            } catch (e: ActivityNotFoundException) {
                onError(localizationUtils.getLocalizedString(requireContext(), R.string.signed_consents_no_email_app_available))
            }

        } else {
            // With no completed consent, this shows the same message as viewConsent does in that
            // case.
            onError(localizationUtils.getLocalizedString(requireContext(), R.string.consent_complete_not_available))
        }
    }
}
