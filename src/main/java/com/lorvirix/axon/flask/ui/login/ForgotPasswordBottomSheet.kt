/*
 * Shows a bottom sheet where the user types an email to ask for a password reset, with every
 * visible text taken from the localization helper. onViewCreated runs setupView, then
 * setupListeners, then addObservers. Submitting trims the email and hands it to
 * ForgotPasswordViewModel, whose LiveData drive the sheet: success notifies the registered
 * listener and dismisses, and a fault shows its message as the email field's error. On show the
 * sheet is stretched to the display height and starts collapsed; touching the email field expands
 * it, and the top indicator hides it.
 */
package com.lorvirix.axon.flask.ui.login

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.android.material.textview.MaterialTextView
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.hideKeyboard
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.utils.observe
import com.lorvirix.axon.utils.LocalizationUtils
import com.lorvirix.cortex.model.Fault
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

class ForgotPasswordBottomSheet : BottomSheetDialogFragment() {

    /**
     * Stays null until setOnDialogDismissedListener is called; a success then only dismisses the
     * sheet.
     */
    private var onForgotPasswordSubmitListener: OnForgotPasswordSubmitListener? = null

    /**
     * Scoped to this fragment through Koin, so its LiveData outlive a view rebuild but not the
     * fragment.
     */
    private val viewModel: ForgotPasswordViewModel by viewModel()

    private val localizationUtils: LocalizationUtils by inject()


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.bottom_sheet_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupView()
        setupListeners()
        addObservers()
    }

    private fun addObservers() {
        observe(viewModel.resetPasswordSuccess) {
            onForgotPasswordSubmitListener?.onForgotPasswordSuccess()
            dismiss()
        }
        // The view model posts this only on a failed request, so the progress indicator is hidden
        // here just in that case.
        observe(viewModel.hideProgress) {
            navigator.hideProgress()
        }
        // Fault handling leaves the sheet open so the user can correct the email and submit again.
        observe(viewModel.fault) {
            showFault(it)
        }
    }

    private fun setupView() {
        requireView().findViewById<MaterialTextView>(R.id.forgotPasswordTitle).text =
            localizationUtils.getLocalizedString(requireContext(), R.string.login_forgot_password_button_text)

        requireView().findViewById<MaterialTextView>(R.id.forgotPasswordDescription).text =
            localizationUtils.getLocalizedString(requireContext(), R.string.login_forgot_password_directive_text)
        requireView().findViewById<Button>(R.id.forgotPasswordButton).text =
            localizationUtils.getLocalizedString(requireContext(), R.string.md_submit)

        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).hint =
            localizationUtils.getLocalizedString(requireContext(), R.string.login_email_hint_text)

    }

    private fun setupListeners() {
        // The design_bottom_sheet container exists only once the dialog is shown, so sizing has to
        // wait for this callback; the !! throws if the container is absent.
        requireDialog().setOnShowListener { dialog ->
            val sheetDialog = dialog as BottomSheetDialog

            val sheet = sheetDialog.findViewById<View>(R.id.design_bottom_sheet)
            val behavior = BottomSheetBehavior.from(sheet!!)
            val layoutParams = sheet.layoutParams
            val displayMetrics = DisplayMetrics()
            val windowManager = requireActivity().windowManager
            // For example, a display reporting 2340 pixels of height gives the sheet a layout
            // height of 2340.
            windowManager.defaultDisplay.getMetrics(displayMetrics)
            val height = displayMetrics.heightPixels
            layoutParams?.height = height
            sheet.layoutParams = layoutParams
            // Collapsed shows only the peek height, so the full-height sheet is not open until
            // expandDialog runs.
            behavior.state = BottomSheetBehavior.STATE_COLLAPSED
        }

        requireView().findViewById<TextInputEditText>(R.id.emailText).onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                expandDialog()
            }
        }

        // Done and Next both submit through the button, so its blank check and trimming apply;
        // returning true consumes the action, and false lets other actions get their default
        // handling.
        requireView().findViewById<TextInputEditText>(R.id.emailText).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                requireView().findViewById<Button>(R.id.forgotPasswordButton).performClick()
                return@setOnEditorActionListener true
            }
            false
        }

        // Also needed because the focus listener fires only when focus changes, so a tap on an
        // already focused field would not expand the sheet otherwise.
        requireView().findViewById<com.google.android.material.textfield.TextInputEditText>(R.id.emailText).setOnClickListener {
            expandDialog()
        }

        requireView().findViewById<TextInputEditText>(R.id.emailText).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Any earlier server error is cleared as soon as the text changes.
                requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = null
                requireView().findViewById<Button>(R.id.forgotPasswordButton).isEnabled = !(s == null || s.isBlank())
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        requireView().findViewById<ImageView>(R.id.sheetTopIndicator).setOnClickListener {
            collapseDialog()
        }

        requireView().findViewById<Button>(R.id.forgotPasswordButton).setOnClickListener {
            // The keyboard is hidden even when the field is blank and no request is sent.
            requireView().findViewById<TextInputEditText>(R.id.emailText).hideKeyboard()
            if (!requireView().findViewById<AppCompatEditText>(R.id.emailText).text.isNullOrBlank()) {
                // Strips leading and trailing control characters and spaces
                viewModel.forgotPassword(requireView().findViewById<AppCompatEditText>(R.id.emailText).text.toString().trim { it <= ' ' })
            }
        }
    }

    private fun collapseDialog() {
        // Throws if the fragment has no dialog or it is not a BottomSheetDialog.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet: View = bottomSheetDialog.findViewById(R.id.design_bottom_sheet)!!
        val sheetBehavior: BottomSheetBehavior<*> = BottomSheetBehavior.from(bottomSheet)
        val emailEditText = requireView().findViewById<TextInputEditText>(R.id.emailText)
        emailEditText.hideKeyboard()
        // Hiding the keyboard first keeps it from staying on screen after the sheet leaves.
        sheetBehavior.state = BottomSheetBehavior.STATE_HIDDEN
    }

    private fun expandDialog() {
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheet = bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)!!
        val sheetBehavior = BottomSheetBehavior.from(bottomSheet)
        sheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Sets the listener to be called when the password reset request succeeds.
     */
    fun setOnDialogDismissedListener(onForgotPasswordSubmitListener: OnForgotPasswordSubmitListener) {
        this.onForgotPasswordSubmitListener = onForgotPasswordSubmitListener
    }

    private fun showFault(fault: Fault?) {
        // A null fault or a fault with no message returns early and leaves the current error
        // unchanged.
        val errorMessage = fault?.message ?: return
        requireView().findViewById<TextInputLayout>(R.id.emailInputLayout).error = errorMessage
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Implemented by the host that wants to react after a reset request succeeds.
     */
    interface OnForgotPasswordSubmitListener {
        fun onForgotPasswordSuccess()
    }
}
