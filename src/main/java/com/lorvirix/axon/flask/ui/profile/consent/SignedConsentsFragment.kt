/*
 * Shows the patient's signed consent documents as a list, opens a tapped document in an external
 * PDF viewer and lets the user select several documents to email. A view model is refreshed by
 * swipe-to-refresh, and its loading, success and failure streams drive the spinner, the list
 * adapter and the error snackbar. A select/deselect pair in the options menu switches the adapter
 * into checkbox mode and slides the email bar in or out. While checkboxes are visible, a tap does
 * not open a PDF, and the email action sends only the selected items. Files are always shared as
 * content URIs from the app's FileProvider.
 */
package com.lorvirix.axon.flask.ui.profile.consent

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.TranslateAnimation
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.utils.ItemClickHelper
import com.lorvirix.axon.flask.models.Consent
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.ui.taskrunner.widgets.SubmitBar
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel
import java.io.File

class SignedConsentsFragment : Fragment(), SwipeRefreshLayout.OnRefreshListener {
    /**
     * Koin supplies the view model, and its three streams are observed in onViewCreated.
     */
    private val viewModel: SignedConsentViewModel by viewModel()
    /**
     * Used for the preferred locale of the title and for the study name in the email body.
     */
    private val preferences by inject<PatientAppPreferences>()
    private val localizationUtils by inject<LocalizationUtils>()
    /**
     * Null until onCreateOptionsMenu runs, so the menu helpers below do nothing to the menu before
     * then.
     */
    private var consentMenu: Menu? = null

    companion object {
        const val TAG = "SignedConsentsFragment"
        /**
         * Duration in milliseconds of both slide animations of the email bar.
         */
        const val EMAIL_BUTTON_ANIM_TIME = 200
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_signed_consents, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this the fragment's menu_signed_consents items are never inflated.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout)
                .setOnRefreshListener(this)
        requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                LinearLayoutManager(requireContext())

        //EMAIL BUTTON SETUP
        requireView().findViewById<SubmitBar>(R.id.consentEmailButtonContainer).apply {
            setPositiveAction {
                emailPdfDocuments()
            }
            setPositiveTitle(localizationUtils.getLocalizedString(requireContext(), R.string.signed_consents_email_button_label))
            // Only the positive action exists here; the bar acts as a single email button.
            negativeView.visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.documentTitle).text =
                requireActivity().getLocalizedString(
                    preferences.preferredLocale,
                    R.string.fragment_profile_documents
                )

        ItemClickHelper.addTo(requireView().findViewById(R.id.recyclerView)).
        setOnItemClickListener(object : ItemClickHelper.OnItemClickListener {

            // In selection mode a tap is left to the adapter's checkbox handling, so the document
            // opens only outside that mode.
            override fun onItemClicked(recyclerView: RecyclerView, position: Int, v: View) {
                val adapter = recyclerView.adapter as SignedConsentsAdapter
                if (!adapter.areCheckboxesVisible()) {
                    openPdf(adapter.getDocumentUriAtPosition(position))
                }
            }
        })
        // These three observers are the only path by which loaded data reaches the view.
        observe(viewModel.loading) { loading -> setRefreshing(loading) }
        observe(viewModel.loadDocumentsSuccess) { docs -> onDocumentsLoaded(docs) }
        observe(viewModel.loadDocumentsFailure) { error -> onError(error) }
    }

    private fun setRefreshing(refreshing: Boolean) {
        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout).isRefreshing = refreshing
    }

    /**
     * Returns true for every item, including unknown ids, which are only logged.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> requireActivity().finish()
            // Entering selection mode shows checkboxes, swaps the menu to deselect and slides the
            // email bar up.
            R.id.action_consent_select -> {
                showDeselectButton()
                animateViewUp(requireView().findViewById<SubmitBar>(R.id.consentEmailButtonContainer))

            }
            // Leaving selection mode hides the checkboxes and slides the email bar back down.
            R.id.action_consent_deselect -> {
                showSelectButton()
                animateViewDown(requireView().findViewById<SubmitBar>(R.id.consentEmailButtonContainer))

            }
            else -> Log.e(TAG, "Error unexpected itemId(): ${item.itemId}")
        }
        return true
    }

    private fun openPdf(pdfUri: Uri) {
        // The URI's path is turned into a File so that FileProvider can wrap it in a content URI
        // the viewer may read.
        val file = File(pdfUri.path)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(
                FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().packageName + ".fileprovider",
                    file
                ),
                "application/pdf"
        )
        // The read grant lets the chosen viewer open the content URI, and NO_HISTORY keeps the
        // viewer out of the back stack.
        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NO_HISTORY

        val chooser = Intent.createChooser(intent, "Open File")
        try {
            startActivity(chooser)
        } catch (ignored: ActivityNotFoundException) {
            val noAppErrorMessage = resources.getString(R.string.signed_consents_no_pdf_app_available)
            onError(noAppErrorMessage)
        }
    }

    override fun onRefresh() {
        // Any open selection is cancelled before reloading, so the checkboxes are hidden when the
        // new list arrives.
        showSelectButton()
        viewModel.loadSignedConsentDocuments()
    }

    private fun onDocumentsLoaded(documents: List<Consent>?) {
        // On null or empty results the current adapter is not replaced, so any list shown earlier
        // stays set behind the empty message.
        if (documents.isNullOrEmpty()) {
            requireView().findViewById<RelativeLayout>(R.id.emptyListContainer).visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.empty_list_tv).text =
                    localizationUtils.getLocalizedString(requireContext(), R.string.signed_consents_empty_list_text)
        } else {
            // A new adapter per load drops any checkbox selection from the previous list.
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter =
                    SignedConsentsAdapter(documents)

            requireView().findViewById<RelativeLayout>(R.id.emptyListContainer).visibility = View.GONE
            showSelectButton()
        }
    }

    private fun onError(errorMessage: String) {
        // With no adapter, nothing has ever loaded, so the menu items are hidden and the empty
        // container is shown; if a list exists it stays visible under the snackbar.
        if (requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter == null) {
            hideAllButtons()
            requireView().findViewById<RelativeLayout>(R.id.emptyListContainer).visibility = View.VISIBLE
        }
        AppUtils.createStyledSnackbar(
                requireView().findViewById<SwipeRefreshLayout>(R.id.swipeLayout),
                errorMessage,
                0,
                -1
        ).show()
    }

    private fun emailPdfDocuments() {
        // Returns without action when no list has loaded yet.
        val adapter = requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .adapter as? SignedConsentsAdapter ?: return
        val filesToSend = adapter.getSelectedDocumentUris()
        val emailIntent = Intent(Intent.ACTION_SEND_MULTIPLE)

        emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        emailIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        // ACTION_SEND_MULTIPLE with this type, the subject and text extras targets email clients
        // for several attachments.
        emailIntent.type = "vnd.android.cursor.dir/email"
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.signed_consents_email_subject))
        emailIntent.putExtra(Intent.EXTRA_TEXT,
                resources.getString(
                        R.string.signed_consents_email_message,
                        preferences.currentStudyName
                ))

        val uris = ArrayList<Uri>()
        // Each selected URI's string form becomes a File path and is rewrapped as a FileProvider
        // content URI under the same authority as in openPdf.
        filesToSend.forEach { uri ->
            uris.add(FileProvider.getUriForFile(
                    requireContext(),
                    requireContext().packageName + ".fileprovider",
                    File(uri.toString())))
        }
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
        try {
            // The count is both the plural selector and the format argument, so three selected
            // documents pick the plural form filled with 3; with none selected the chooser still
            // opens with an empty attachment list.
            startActivity(Intent.createChooser(emailIntent, resources.getQuantityString(
                    R.plurals.email_subject_consent_documents,
                    filesToSend.size,
                    filesToSend.size)))
        } catch (ignored: ActivityNotFoundException) {
            val noEmailAppErrorMessage = resources.getString(R.string.signed_consents_no_email_app_available)
            onError(noEmailAppErrorMessage)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_signed_consents, menu)
        // Kept so the select/deselect helpers can toggle item visibility later.
        consentMenu = menu

        // Titles are set in code through the localization helper, so they follow the app's chosen
        // language.
        menu.findItem(R.id.action_consent_select).title = localizationUtils.getLocalizedString(requireContext(), R.string.action_consent_pdf_select)
        menu.findItem(R.id.action_consent_deselect).title = localizationUtils.getLocalizedString(requireContext(), R.string.action_consent_pdf_deselect)
    }

    /**
     * The adapter is optional here because the menu can be used before any documents have loaded.
     */
    private fun showDeselectButton() {
        consentMenu?.findItem(R.id.action_consent_select)?.isVisible = false
        consentMenu?.findItem(R.id.action_consent_deselect)?.isVisible = true
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .adapter?.let { (it as SignedConsentsAdapter).toggleCheckboxes(true) }
    }

    private fun showSelectButton() {
        consentMenu?.findItem(R.id.action_consent_select)?.isVisible = true
        consentMenu?.findItem(R.id.action_consent_deselect)?.isVisible = false
        // No adapter exists yet when the list is empty or failed to load
        requireView().findViewById<RecyclerView>(R.id.recyclerView)
                .adapter?.let { (it as SignedConsentsAdapter).toggleCheckboxes(false) }
    }

    /**
     * Used when nothing has loaded, so neither selection action is offered.
     */
    private fun hideAllButtons() {
        consentMenu?.findItem(R.id.action_consent_select)?.isVisible = false
        consentMenu?.findItem(R.id.action_consent_deselect)?.isVisible = false
    }

    //Email button animations
    private fun animateViewDown(view: View) {
        // Moves the bar from its place down by its own height, for example 0 to 120 px for a 120
        // px bar over 200 ms.
        val animation = TranslateAnimation(
                0f,
                0f,
                0f,
                view.height.toFloat())

        animation.duration = EMAIL_BUTTON_ANIM_TIME.toLong()
        animation.fillAfter = true
        view.startAnimation(animation)
        // Set to GONE right after starting the slide; fillAfter keeps the final offset.
        view.visibility = View.GONE
    }

    private fun animateViewUp(view: View) {
        // Made visible before the slide, which starts one bar height below and ends at its
        // laid-out place.
        view.visibility = View.VISIBLE

        val animation = TranslateAnimation(
                0f,
                0f,
                view.height.toFloat(),
                0f)
        animation.duration = EMAIL_BUTTON_ANIM_TIME.toLong()
        animation.fillAfter = true
        view.startAnimation(animation)
    }
}
