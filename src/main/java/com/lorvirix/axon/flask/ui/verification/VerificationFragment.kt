/*
 * Runs the screen where the user verifies an account with an email and a PIN, or asks for a new
 * PIN to be sent. Edits to the email and PIN fields are pushed into VerificationViewModel as they
 * happen, and button taps call verifyInvitationPin or resendPin. The fragment then reacts to the
 * view model's observable results by showing dialogs, toggling buttons, showing or hiding
 * progress, or navigating. Two modes share one layout, and showValidatePin and showResendPin
 * switch between them by changing which widgets are visible. All wiring happens in onViewCreated,
 * because every helper reaches widgets through requireView().
 */
package com.lorvirix.axon.flask.ui.verification

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.afterTextChanged
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.cortex.model.Fault
import org.koin.androidx.viewmodel.ext.android.viewModel

class VerificationFragment : Fragment(), View.OnClickListener  {

    /**
     * Koin supplies the view model, scoped to this fragment, so it is the same instance that every
     * observer and click handler below talks to.
     */
    private val viewModel by viewModel<VerificationViewModel>()

    /**
     * onClick sets resend_pin to unclickable before calling resendPin. The email-error,
     * resend-fault and resend-success observers set it clickable again, so one of them must fire
     * or the button stays locked. isEnabled is driven separately by resendPinEnableStatus, which
     * makes clickable and enabled two independent gates.
     */
    private fun addObservers() {
        observe(viewModel.emailError) {
            requireView().findViewById<Button>(R.id.resend_pin).isClickable = true
            onEmailError()
        }
        observe(viewModel.pinError) { onPinError() }
        observe(viewModel.pinVerificationFault) { onFault(it) }
        observe(viewModel.pinVerificationSuccess) { onPinVerificationSuccess(it) }
        observe(viewModel.resendPinFault) {
            requireView().findViewById<Button>(R.id.resend_pin).isClickable = true
            onFault(it)
        }
        observe(viewModel.resendPinSuccess) {
            requireView().findViewById<Button>(R.id.resend_pin).isClickable = true
            onResendPinSuccess()
        }
        observe(viewModel.resendPinEnableStatus) {  requireView().findViewById<Button>(R.id.resend_pin).isEnabled = it }
        observe(viewModel.submitButtonEnableStatus) {  requireView().findViewById<Button>(R.id.next).isEnabled = it }
        // Only a true value hides the progress overlay; a false emission does nothing.
        observe(viewModel.hideFullScreenDialog) { if(it) navigator.hideProgress()}
        observe(viewModel.showFullScreenDialog) { navigator.showProgress(it) }
    }

    private fun onEmailError() {
        val error = getString(R.string.fragment_verification_invalid_email)
        showErrorModal(error)
    }

    private fun onFault(fault: Fault) {
        val error = fault.message
        showErrorModal(error)
    }

    private fun onPinError() {
        // The length is passed as text into the format string, so with PIN_LENGTH at 6 the message
        // receives "6".
        val error = getString(R.string.fragment_verification_pin_length_error, PIN_LENGTH.toString())
        showErrorModal(error)
    }

    /**
     * A false result is shown with the not-verified message, while a Fault goes through onFault
     * with the fault's own message instead.
     */
    private fun onPinVerificationSuccess(isVerified: Boolean) {
        if (isVerified) {
            navigator.gotoInitialConfigScreen()
        } else {
            val error = getString(R.string.fragment_verification_email_pin_not_verified)
            showErrorModal(error)
        }
    }

    /**
     * After a successful resend the screen returns to PIN entry so the user can type the new PIN.
     */
    private fun onResendPinSuccess() {
        showSuccessModal()
        showValidatePin()
    }

    private fun setOnClickListeners() {
        requireView().findViewById<Button>(R.id.next).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.show_resend_pin).setOnClickListener(this)
        requireView().findViewById<Button>(R.id.resend_pin).setOnClickListener(this)
        requireView().findViewById<TextView>(R.id.back).setOnClickListener(this)
    }

    private fun showErrorModal(error: String) {
        MaterialDialog.Builder(requireContext())
            .title(getString(R.string.activity_verification_pin_fail_title))
            .content(error)
            .theme(Theme.LIGHT)
            .positiveText(getString(R.string.activity_verification_pin_fail_ack))
            .autoDismiss(true)
            .show()
    }

    /**
     * This method and showValidatePin set exactly the same seven widgets to opposite states, so a
     * widget added to one mode must be handled in both.
     */
    private fun showResendPin() {
        requireView().findViewById<TextInputLayout>(R.id.pin).visibility = View.GONE
        requireView().findViewById<Button>(R.id.next).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.confirm_identity).visibility = View.INVISIBLE
        requireView().findViewById<TextView>(R.id.back).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.enter_your_pin).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.resend_pin).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.show_resend_pin).visibility = View.GONE
    }

    private fun showSuccessModal() {
        MaterialDialog.Builder(requireContext())
            .title(getString(R.string.activity_verification_pin_success_title))
            .content(R.string.activity_verification_pin_success_text)
            .theme(Theme.LIGHT)
            .positiveText(getString(R.string.activity_verification_pin_success_ack))
            .autoDismiss(true)
            .show()
    }

    private fun showValidatePin() {
        requireView().findViewById<Button>(R.id.next).visibility = View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.pin).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.confirm_identity).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.back).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.enter_your_pin).visibility = View.INVISIBLE
        requireView().findViewById<Button>(R.id.resend_pin).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.show_resend_pin).visibility = View.VISIBLE
    }

    /**
     * Views with any other id, or a null view, match no branch and are ignored.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.next -> {
                viewModel.verifyInvitationPin()
            }
            R.id.show_resend_pin -> {
                showResendPin()
            }
            R.id.resend_pin -> {
                // This blocks repeated taps while a resend is in flight, until one of the resend
                // observers sets it clickable again.
                requireView().findViewById<Button>(R.id.resend_pin).isClickable = false
                viewModel.resendPin()
            }
            R.id.back -> {
                showValidatePin()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Cloning the inflater with a ContextThemeWrapper applies the WhiteEditText style to this
        // layout only, leaving the activity's own theme unchanged.
        return inflater.cloneInContext(ContextThemeWrapper(requireActivity(), R.style.Theme_Whitelabel_WhiteEditText)).inflate(R.layout.fragment_verification, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back does not pop this screen. It marks the account as not verified and then goes to the
        // initial config screen, the same place a successful verification leads. Passing this as
        // owner removes the callback when the fragment's lifecycle is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this) {
            viewModel.accountNotVerified()
            navigator.gotoInitialConfigScreen()
        }

        setOnClickListeners()
        addObservers()

        // Every text change sends the whole current field value to the view model, which then
        // decides the enable states and errors.
        requireView().findViewById<TextInputEditText>(R.id.email_field) afterTextChanged {
            viewModel.setEmailValue(it)
        }

        requireView().findViewById<TextInputEditText>(R.id.pin_field) afterTextChanged {
            viewModel.setPinValue(it)
            // Hide the keyboard once the full PIN has been entered
            if (it.length == PIN_LENGTH) {
                (requireActivity().getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).run {
                    // The window token is taken from the PIN field itself, which must be attached
                    // for the keyboard to be hidden.
                    hideSoftInputFromWindow(requireView().findViewById<TextInputEditText>(R.id.pin_field).windowToken, 0)
                }
            }
        }
    }

    companion object {
        /**
         * The same constant sets both when the keyboard hides and the number shown in the length
         * error, so changing it keeps the two consistent.
         */
        private const val PIN_LENGTH = 6
    }

}
