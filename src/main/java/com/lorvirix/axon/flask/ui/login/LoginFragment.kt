/*
 * Drives the login screen. It reads email, password and an optional verification token, passes
 * them to LoginViewModel, and reacts to the streams the view model exposes by navigating, showing
 * progress or snackbars, revealing hidden controls, or starting a biometric prompt. onViewCreated
 * sets the views up, attaches listeners and observers, loads the logo and applies localized text,
 * in that order. Most helpers reach views through view!!, so they must only run while the
 * fragment's view exists. In the biometric flow, the view model asks for the prompt, the prompt's
 * callback reports back to it, and it answers with a decrypted password that fills the password
 * field.
 */
package com.lorvirix.axon.flask.ui.login

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.ContextThemeWrapper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.appcompat.widget.SwitchCompat
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard
import com.lorvirix.axon.flask.ui.error.ServerErrorActivity
import com.lorvirix.axon.flask.utils.AppConstants
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import com.lorvirix.axon.flask.utils.getNavigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.Fault
import com.squareup.picasso.Picasso
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * The host fragment for login. Its state sits in the view model and preferences, and the fragment
 * only mirrors it into widgets.
 */
class LoginFragment : Fragment() {

    companion object {
        /**
         * Used as the log tag in the biometric callbacks.
         */
        const val TAG = "LoginFragment"
    }

    /**
     * Internal rather than private so the nested LogoClickListener can reach it through a fragment
     * reference.
     */
    internal val viewModel: LoginViewModel by viewModel()

    /**
     * Read here only for preferredLocale in getLocalizedString. Email, fingerprint and study-name
     * settings are read through viewModel.preferences.
     */
    private val preferences: PatientAppPreferences by inject()

    /**
     * Built on first access. The dismiss call in onDestroy also counts as an access, so the dialog
     * is built then if it was never shown.
     */
    private val changeUserConfirmationDialog: MaterialDialog by lazy { buildChangeUserConfirmationDialog() }

    /**
     * Created on the first showFingerPrintDialog emission and reused for every later authenticate
     * call.
     */
    private val biometricPrompt: BiometricPrompt by lazy { createBiometricPrompt() }

    // region --- lifecycle ---

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // All results go to the view model, which tells them apart by requestCode; REQUEST_ERROR
        // comes from launchServerErrorNotification.
        viewModel.handleActivityResult(requestCode, data)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The cloned inflater wraps the activity in a theme overlay, so this layout picks up the
        // white edit-text style without changing the activity's theme.
        return inflater.cloneInContext(ContextThemeWrapper(requireActivity(), R.style.Theme_Whitelabel_WhiteEditText))
            .inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupView hides the change-user button before observers are attached, so a later
        // showChangeUser emission can still reveal it.
        setupView()

        addListeners()

        addObservers()

        loadOrgLogo()

        // Runs last so the localized strings replace whatever text the layout declared.
        updateStringLocale()
    }

    override fun onStart() {
        super.onStart()
        viewModel.onStart()
    }

    override fun onDestroy() {
        super.onDestroy()
        viewModel.onDestroy()
        changeUserConfirmationDialog.dismiss()
    }

    override fun onResume() {
        super.onResume()
        val lastAccountEmail = viewModel.preferences.email
        // The check is true when the email is null or empty (null != false). Only a stored,
        // non-empty email is copied into the field, and focus then moves on to the password.
        if (lastAccountEmail?.isEmpty() != false) {
            view?.findViewById<TextInputEditText>(R.id.userName)?.requestFocus()
        } else {
            view?.findViewById<TextInputEditText>(R.id.userName)?.setText(viewModel.preferences.email)
            view?.findViewById<TextInputEditText>(R.id.userPassword)?.requestFocus()
        }
        // Called after the fields are prefilled, so the view model sees the screen already
        // populated.
        viewModel.onResume()
    }

    // endregion

    private fun setupView() {
        // Stays hidden until viewModel.showChangeUser emits.
        view!!.findViewById<Button>(R.id.changeUserButton).visibility = View.GONE

        val studyConfiguration = viewModel.getStudyConfiguration()
        // The button's background and text colors come from the current study configuration
        // instead of the layout.
        view!!.findViewById<Button>(R.id.changeUserButton).background = studyConfiguration.getPrincipalColorButtonDrawable()
        view!!.findViewById<Button>(R.id.changeUserButton).setTextColor(studyConfiguration.getWhiteToSecondaryColorStateList())

    }

    private fun loadOrgLogo() {

        val context = requireContext()
        viewModel.getOrgLogo().apply {
            // Picasso is only asked to load the logo file when it exists on disk; otherwise the
            // layout's default image stays.
            if (exists()) {
                Picasso.with(context).load(this)
                        .into(view!!.findViewById<ImageView>(R.id.logoImage))
            }
        }
    }

    private fun addListeners() {

        // Both text watchers recompute the login button's enabled state on every edit.
        view!!.findViewById<TextInputEditText>(R.id.userName).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabled()
            }
        })

        view!!.findViewById<TextInputEditText>(R.id.userPassword).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                resetLoginButtonEnabled()
            }
        })

        // Fires when the password field gains or loses focus. After 200 ms it scrolls the scroll
        // view to its bottom coordinate.
        view!!.findViewById<TextInputEditText>(R.id.userPassword).onFocusChangeListener = View.OnFocusChangeListener { _, _ ->
            view?.findViewById<ScrollView>(R.id.scrollView)?.postDelayed({
                view?.findViewById<ScrollView>(R.id.scrollView)?.scrollTo(0, view!!.findViewById<ScrollView>(R.id.scrollView).bottom)
            }, 200)
        }

        view!!.findViewById<TextInputEditText>(R.id.userPassword).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // The keyboard's Next or Done key on the password field acts as a login button
                // press and consumes the event. Other actions return false and keep default
                // handling.
                return when (actionId) {
                    EditorInfo.IME_ACTION_NEXT, EditorInfo.IME_ACTION_DONE -> {
                        view!!.findViewById<Button>(R.id.loginButton).performClick()
                        true
                    }
                    else -> {
                        false
                    }
                }
            }
        })

        view!!.findViewById<Button>(R.id.loginButton).setOnClickListener {
            requireView().hideKeyboard()
            viewModel.login(
                email = view!!.findViewById<TextInputEditText>(R.id.userName).text.toString().trim(),
                password = view!!.findViewById<TextInputEditText>(R.id.userPassword).text.toString(),
                verificationToken = view!!.findViewById<TextInputEditText>(R.id.userToken).text.toString().trim())
        }

        view!!.findViewById<Button>(R.id.changeUserButton).setOnClickListener {
            // Changing user is only done after the confirmation dialog's positive button.
            changeUserConfirmationDialog.show()
        }

        view!!.findViewById<MaterialTextView>(R.id.forgotPassword).setOnClickListener {
            showForgotPasswordBottomSheet()
        }

        view!!.findViewById<TextView>(R.id.loginSignUpTv).setOnClickListener {
            // Joining a study leaves login for the main screen, with login off the back stack.
            viewModel.joinStudy()
            // Pops just the login destination, unlike launchMain, which pops back to the initial
            // configuration graph.
            getNavigator().gotoMainScreen(popBack = true)
        }
    }

    /**
     * Holds an explicit fragment reference and forwards logo clicks to the view model.
     */
    class LogoClickListener(private val fragment: LoginFragment) : View.OnClickListener {
        override fun onClick(v: View?) {
            fragment.viewModel.logoClicked()
        }
    }

    private fun addObservers() {

        this.observe(viewModel.populateEmail, ::populateEmail)

        // Any study emission counts as ready, whatever its value, and leads to the main screen.
        this.observe(viewModel.study) { launchMain() }

        this.observe(viewModel.studyDownloadFault) { onStudyDownloadFault() }

        // Progress is shown and hidden by the navigator, driven by progressText and hideProgress.
        this.observe(viewModel.progressText) { getNavigator().showProgress(it) }

        this.observe(viewModel.fault, ::showFault)

        this.observe(viewModel.hideProgress) { getNavigator().hideProgress() }

        // The decrypted password only fills the field. It does not trigger login.
        this.observe(viewModel.decryptedPassword, ::fingerprintAuthSuccess)

        this.observe(viewModel.authenticationFailed, ::fingerprintAuthFailed)

        this.observe(viewModel.userNameError) { showUsernameError() }

        this.observe(viewModel.passwordError) { showPasswordError() }

        this.observe(viewModel.verificationToken) { showVerificationToken() }

        this.observe(viewModel.showFingerPrintOption, ::showFingerprintOption)

        // Each emission starts a fresh authentication with newly built prompt text, reusing the
        // single lazy prompt.
        this.observe(viewModel.showFingerPrintDialog) {
            biometricPrompt.authenticate(createPromptInfo())
        }

        this.observe(viewModel.loginSuccess) { loginSuccess() }

        // Cancelling login closes the whole host activity, not just this fragment.
        this.observe(viewModel.cancelLogin) { requireActivity().finish() }

        this.observe(viewModel.showChangeUser) { showChangeUser() }

        this.observe(viewModel.launchInitialConfigScreen) { getNavigator().gotoInitialConfigScreen() }
    }

    private fun showVerificationToken() {
        view!!.findViewById<TextInputLayout>(R.id.userTokenLayout).visibility = View.VISIBLE
    }

    private fun showChangeUser() {
        view!!.findViewById<Button>(R.id.changeUserButton).visibility = View.VISIBLE
    }

    private fun loginSuccess() {
        // Clears Picasso's cached copy of the thumbnail file so its next load reads the file
        // again. The typed password and switch state then go to the view model for storage.
        Picasso.with(this@LoginFragment.requireContext())
            .invalidate(viewModel.getThumbnailFile())
        viewModel.saveEncryptedPassword(
            password = view!!.findViewById<TextInputEditText>(R.id.userPassword).text.toString(),
            fingerprintSwitchChecked = view!!.findViewById<SwitchCompat>(R.id.fingerprintSwitch).isChecked
        )
    }

    private fun showPasswordError() {
        showSnackBar(view!!.findViewById<Button>(R.id.loginButton),
                getLocalizedString(R.string.login_empty_password_text),
                Snackbar.LENGTH_LONG)
    }

    private fun showUsernameError() {
        showSnackBar(view!!.findViewById<Button>(R.id.loginButton),
                getLocalizedString(R.string.login_empty_email_text),
                Snackbar.LENGTH_LONG)
    }

    private fun showFingerprintOption(show: Boolean) {
        if (show) {
            view!!.findViewById<RelativeLayout>(R.id.fingerprintContainer).visibility = View.VISIBLE
            // The listener is attached before isChecked is set. When the stored value differs from
            // the switch's current state, setting it fires the listener, which writes the same
            // value back.
            view!!.findViewById<SwitchCompat>(R.id.fingerprintSwitch).setOnCheckedChangeListener { _, state ->
                viewModel.preferences.isUsingFingerprint = state
            }
            view!!.findViewById<SwitchCompat>(R.id.fingerprintSwitch).isChecked = viewModel.preferences.isUsingFingerprint
        } else {
            view!!.findViewById<RelativeLayout>(R.id.fingerprintContainer).visibility = View.GONE
        }
    }

    private fun launchMain() {
        // Clears the back stack down to the initial configuration graph, so back does not return
        // here.
        getNavigator().gotoMainScreen(popBackTo = R.id.nav_graph_initial_configuration)
    }

    private fun launchEntryPoint() {
        getNavigator().gotoInitialConfigScreen()
    }

    private fun buildChangeUserConfirmationDialog(): MaterialDialog {
        return MaterialDialog.Builder(requireContext())
            .title(getLocalizedString(R.string.login_change_user_confirm_title))
            .content(getLocalizedString(R.string.login_change_user_confirm_text))
            .theme(Theme.LIGHT)
            .negativeText(getLocalizedString(R.string.login_change_user_confirm_negative))
            .positiveText(getLocalizedString(R.string.login_change_user_confirm_positive))
            .onPositive(MaterialDialog.SingleButtonCallback { _, _ ->
                viewModel.changeUser()
                launchEntryPoint()
            })
            .build()
    }

    private fun createPromptInfo(): BiometricPrompt.PromptInfo {
        // The current study name is formatted into the title and description. No confirmation tap
        // is required, and the negative button offers the app password instead.
        return BiometricPrompt.PromptInfo.Builder()
            .setTitle(getLocalizedString(R.string.login_fingerprint_prompt_info_title, viewModel.preferences.currentStudyName))
            .setSubtitle(getLocalizedString(R.string.login_fingerprint_prompt_info_subtitle))
            .setDescription(getLocalizedString(R.string.login_fingerprint_prompt_info_description, viewModel.preferences.currentStudyName))
            .setConfirmationRequired(false)
            .setNegativeButtonText(getLocalizedString(R.string.login_fingerprint_prompt_info_use_app_password))
            .build()
    }

    private fun createBiometricPrompt(): BiometricPrompt {
        // The main executor delivers callbacks on the main thread, so they can touch the view
        // model and UI directly.
        val executor = ContextCompat.getMainExecutor(requireContext().applicationContext)
        return BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {

            // BiometricPrompt also reports cancellation and the negative button here. The message
            // goes to the view model, which can answer through authenticationFailed with a short
            // snackbar.
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                super.onAuthenticationError(errorCode, errString)
                Log.d(TAG, "$errorCode :: $errString")
                viewModel.authenticationFailed(errString.toString())
            }

            // A single unrecognized attempt is only logged, and the prompt stays open for another
            // try.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Log.d(TAG, "Authentication failed")
            }

            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                Log.d(TAG, "Authentication is successful")
                // The result carries nothing that is used here; the view model produces the
                // password through decryptedPassword.
                viewModel.authenticationSucceeded()
            }
        })
    }

    private fun populateEmail(email: String) {
        view!!.findViewById<TextInputEditText>(R.id.userName).setText(email)
    }

    private fun onStudyDownloadFault() {
        launchServerErrorNotification()
    }

    private fun launchServerErrorNotification() {
        // The error screen is opened with its cancel option, and its result returns through
        // onActivityResult under REQUEST_ERROR.
        requireContext().let { context ->
            Intent(context, ServerErrorActivity::class.java).apply {
                putExtra(AppConstants.EXTRA_ERROR_SHOW_CANCEL, true)
            }.run { startActivityForResult(this, AppConstants.REQUEST_ERROR) }
        }
    }

    private fun showFault(fault: Fault?) {
        // A null fault or a fault without a message shows nothing.
        fault?.message?.run {
            showSnackBar(view!!.findViewById<Button>(R.id.loginButton), this, Snackbar.LENGTH_LONG)
        }
    }

    private fun fingerprintAuthSuccess(clearPassword: String) {
        // Setting the text runs the password watcher, so the login button can become enabled.
        view!!.findViewById<TextInputEditText>(R.id.userPassword).setText(clearPassword)
    }

    private fun fingerprintAuthFailed(errString: String) {
        showSnackBar(requireView(), errString, Snackbar.LENGTH_SHORT)
    }

    private fun showForgotPasswordBottomSheet() {
        // A new sheet is made on each click. Only its success callback shows a dark snackbar
        // anchored to the forgot-password link.
        val forgotPasswordBottomSheet = ForgotPasswordBottomSheet()
        forgotPasswordBottomSheet.setOnDialogDismissedListener(object : ForgotPasswordBottomSheet.OnForgotPasswordSubmitListener {
            override fun onForgotPasswordSuccess() {
                showSnackBar(
                    anchor = view!!.findViewById<MaterialTextView>(R.id.forgotPassword),
                    text = getLocalizedString(R.string.login_forgot_password_success_text),
                    length = Snackbar.LENGTH_LONG,
                    backgroundColor = R.color.black_87
                )
            }
        })
        forgotPasswordBottomSheet.show(childFragmentManager, ForgotPasswordBottomSheet::class.simpleName)
    }

    /**
     * Strings are resolved in the locale saved in preferences, not the device locale. varargs are
     * spread as format arguments.
     */
    private fun getLocalizedString(resId: Int, vararg varargs: Any?) =
            requireContext().getLocalizedString(
                    preferences.preferredLocale,
                    resId,
                    *varargs)

    private fun updateStringLocale() {
        view!!.findViewById<TextInputLayout>(R.id.loginEmailInput).hint = getLocalizedString(R.string.login_email_hint_text)
        view!!.findViewById<TextInputLayout>(R.id.loginPasswordInput).hint = getLocalizedString(R.string.login_password_hint_text)
        view!!.findViewById<TextInputLayout>(R.id.userTokenLayout).hint = getLocalizedString(R.string.login_token_hint_text)
        view!!.findViewById<SwitchCompat>(R.id.fingerprintSwitch).text = getLocalizedString(R.string.login_fingerprint_switch_text)
        view!!.findViewById<Button>(R.id.loginButton).text = getLocalizedString(R.string.login_button_text)
        view!!.findViewById<Button>(R.id.changeUserButton).text = getLocalizedString(R.string.login_button_change_user_text)
        view!!.findViewById<TextView>(R.id.loginTitle).text = getLocalizedString(R.string.login_welcome_title)
        view!!.findViewById<MaterialTextView>(R.id.forgotPassword).text = getLocalizedString(R.string.forgot_credentials)
        view!!.findViewById<TextView>(R.id.loginSignUpTv).text = getLocalizedString(R.string.login_sign_up_text)
    }

    /**
     * The background defaults to reddish pink, used for errors, and the text is always white.
     */
    private fun showSnackBar(anchor: View, text: CharSequence, length: Int, @ColorRes backgroundColor: Int = R.color.reddish_pink) {
        Snackbar.make(anchor, text, length)
            .setBackgroundTint(resources.getColor(backgroundColor, null))
            .setTextColor(resources.getColor(R.color.white, null))
            .show()
    }

    private fun resetLoginButtonEnabled() {
        // Enabled only when the username has a non-blank character and the password has any
        // length. Username "   " with password "x" gives disabled; username "a" with password " "
        // gives enabled.
        view!!.findViewById<Button>(R.id.loginButton).isEnabled = !view?.findViewById<TextInputEditText>(R.id.userName)?.text.isNullOrBlank() &&
                view?.findViewById<TextInputEditText>(R.id.userPassword)?.text?.isNotEmpty() == true
    }
}
