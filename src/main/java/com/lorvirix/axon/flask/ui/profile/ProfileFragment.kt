/*
 * Shows the user's profile as a list and turns the view model's event streams into navigation,
 * confirmation dialogs and a progress overlay that blocks touches. On view creation it binds the
 * overlay views, subscribes to the view model's streams and only then asks for the profile.
 * Logging out and leaving the study both show the overlay before calling the view model, and the
 * matching success or failure stream hides it again. Failures also show the fault message in a
 * toast. Logging out during an active televisit call uses a different dialog that ends the call
 * first.
 */
package com.lorvirix.axon.flask.ui.profile

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.televisit.TelevisitManager
import com.lorvirix.axon.flask.ui.FragmentViewerActivity
import com.lorvirix.axon.flask.ui.main.MainViewModel
import com.lorvirix.axon.flask.ui.profile.consent.SignedConsentsFragment
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.Fault
import org.koin.android.ext.android.getKoin
import org.koin.androidx.viewmodel.ext.android.getSharedViewModel
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ProfileFragment : Fragment(R.layout.fragment_profile) {

    /**
     * The three dependencies are resolved on first use. LazyThreadSafetyMode.NONE skips
     * synchronisation, so the first access must not race across threads.
     */
    private val viewModel: ProfileViewModel by lazy(LazyThreadSafetyMode.NONE) { getViewModel<ProfileViewModel>() }
    private val televisitManager: TelevisitManager by lazy(LazyThreadSafetyMode.NONE) { getKoin().get<TelevisitManager>() }
    private val mainViewModel by lazy(LazyThreadSafetyMode.NONE) { getSharedViewModel<MainViewModel>() }

    /**
     * Assigned in onViewCreated. Calling showProgressBar or hideProgressBar before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var progressBarContainer: View
    private lateinit var progressBarText: TextView

    /**
     * Kept so a later logout request can hide the dialog already on screen before building a new
     * one.
     */
    private var logoutDialog: MaterialDialog? = null
    private var leaveStudyDialog: MaterialDialog? = null

    private fun getLocalizedString(stringId: Int) = viewModel.getLocalizedString(stringId)

    private fun showProfile(profileData: List<ProfileRow>) {
        // If the view is already gone, view is null and the rows are dropped without error.
        view?.findViewById<RecyclerView>(R.id.recycler_view)?.run {
            layoutManager = LinearLayoutManager(requireContext())
            adapter = ProfileAdapter(profileData)
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }
    }

    private fun showSignedConsents() {
        FragmentViewerActivity.startActivity(
            requireActivity(),
            fragmentName = SignedConsentsFragment::class.java.name
        )
    }

    private fun showLanguageSelector() {
        mainViewModel.setShowMainFragmentToolbar(false)
        navigator.gotoLanguageSelectionScreen(false)
    }

    private fun showLogoutConfirmationDialog() {
        // Hiding the previous dialog keeps repeated logout events from stacking several
        // confirmation dialogs.
        logoutDialog?.hide()
        // A null currentCall means no televisit call is running, so the plain confirmation text is
        // used.
        if (televisitManager.currentCall == null) {
            logoutDialog = MaterialDialog.Builder(requireActivity())
                .title(getLocalizedString(R.string.logout_confirmation_title))
                .content(getLocalizedString(R.string.logout_confirmation))
                .negativeText(getLocalizedString(R.string.logout_confirmation_negative))
                .positiveText(getLocalizedString(R.string.logout_confirmation_positive))
                .onPositive { _, _ -> logout() }
                .show()
        } else {
            logoutDialog = MaterialDialog.Builder(requireActivity())
                .title(getLocalizedString(R.string.logout_confirmation_title))
                .content(getLocalizedString(R.string.logout_with_call_ongoing_confirmation_title))
                .negativeText(getLocalizedString(R.string.logout_with_call_ongoing_confirmation_negative))
                .positiveText(getLocalizedString(R.string.logout_with_call_ongoing_confirmation_positive))
                .onPositive { _, _ ->
                    televisitManager.endCall()
                    // The call is ended before the logout starts, so no call is left running after
                    // the session ends.
                    logout()
                }.show()
        }
    }

    private fun showLeaveStudyDialog() {
        leaveStudyDialog = MaterialDialog.Builder(requireActivity())
            .title(getLocalizedString(R.string.fragment_profile_leave_study))
            .content(getLocalizedString(R.string.leave_study_confirm_text))
            .negativeText(getLocalizedString(R.string.leave_study_confirm_negative))
            .positiveText(getLocalizedString(R.string.leave_study_confirm_positive))
            .onPositive { _, _ ->
                showProgressBar(getLocalizedString(R.string.fragment_profile_leaving_study))
                // The overlay goes up before the request is made. It stays until leaveStudySuccess
                // or leaveStudyFailure emits.
                viewModel.leaveStudy()
            }
            .show()
    }

    private fun showProgressBar(text: String) {
        // The flag is set on the activity's window, so touches are blocked across the whole
        // activity, not just this fragment.
        progressBarContainer.visibility = View.VISIBLE
        progressBarText.text = text
        // Block touches while the progress overlay is visible
        requireActivity().window.setFlags(
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
        )
    }

    private fun hideProgressBar() {
        // The window flag outlives this fragment, so every path that ends an operation must clear
        // it here.
        requireActivity().window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        progressBarContainer.visibility = View.GONE
    }

    private fun showFault(fault: Fault) {
        hideProgressBar()
        Toast.makeText(activity, fault.message, Toast.LENGTH_LONG).show()
    }

    private fun logout() {
        showProgressBar(getLocalizedString(R.string.fragment_profile_logging_out))
        viewModel.logout()
    }

    /**
     * The overlay is cleared first so that the activity left underneath is touchable again once
     * the new screen is closed.
     */
    private fun onLeaveStudySuccess() {
        hideProgressBar()
        FragmentViewerActivity.startActivity(
            requireActivity(),
            getLocalizedString(R.string.fragment_profile_leave_study),
            LeaveStudyFragment::class.java.name
        )
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the touch block if the view is destroyed while a logout or leave request is still
        // pending. Otherwise the host activity would stay untouchable.
        hideProgressBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        progressBarContainer = view.findViewById(R.id.progressBar)
        progressBarText = view.findViewById(R.id.progressBarText)

        observe(viewModel.profile, ::showProfile)
        observe(viewModel.documents) { showSignedConsents() }
        observe(viewModel.changeLanguage) { showLanguageSelector() }
        observe(viewModel.leave) { showLeaveStudyDialog() }
        observe(viewModel.logout) { showLogoutConfirmationDialog() }
        // On a successful logout this fragment only removes the overlay.
        observe(viewModel.logoutSuccess) { hideProgressBar() }
        observe(viewModel.logoutFailure, ::showFault)
        observe(viewModel.leaveStudySuccess) { onLeaveStudySuccess() }
        observe(viewModel.leaveStudyFailure, ::showFault)

        // Loading is requested after every subscription is in place, so the profile stream already
        // has an observer when data arrives.
        viewModel.loadProfile()
    }
}
