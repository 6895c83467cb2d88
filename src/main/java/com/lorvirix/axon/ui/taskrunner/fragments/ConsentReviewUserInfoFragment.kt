/*
 * Collects a participant's first name, last name and date of birth for a consent review step,
 * showing only the sections that the fragment arguments enable. onViewCreated reads those flags,
 * binds the views and fills them from the step response held by the shared task runner view model.
 * onStart attaches the edit listeners and onStop detaches them. The stop, back and positive paths
 * all copy the field values into that response and save it through onSaveStep. Only the positive
 * path also validates, returning false when a required field fails.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat

import com.google.android.material.datepicker.CalendarConstraints
import com.google.android.material.datepicker.MaterialDatePicker
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener
import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.ConsentReviewStepResponse
import com.lorvirix.axon.ui.taskrunner.TaskRunnerViewModel
import com.lorvirix.axon.ui.taskrunner.fragments.viewmodels.ConsentReviewStepViewModel
import com.lorvirix.axon.ui.taskrunner.layouts.StepAction
import com.lorvirix.axon.utils.LocalizationUtils

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ConsentReviewUserInfoFragment :
    MultiScreenSubStepFragment(R.layout.md_fragment_consent_review_user_info) {

    /**
     * Scoped to the host activity, so the stepResponse edited here is the same object that other
     * sub-steps of the task see.
     */
    private val viewModel: TaskRunnerViewModel by sharedViewModel()

    private val consentReviewViewModel: ConsentReviewStepViewModel by sharedViewModel()

    private val localizationUtils: LocalizationUtils by inject()

    private lateinit var taskTitle: TextView
    private lateinit var firstNameText: TextInputLayout
    private lateinit var lastNameText: TextInputLayout
    private lateinit var dateOfBirthLabel: AppCompatTextView
    private lateinit var dateOfBirthValue: AppCompatTextView

    private var firstNameTextWatcher: TextWatcher? = null
    private var lastNameTextWatcher: TextWatcher? = null

    /**
     * Assigned in onViewCreated; updateStepResponse and the button handlers dereference it, so
     * they rely on the view having been created first.
     */
    private lateinit var stepResponse: ConsentReviewStepResponse
    /**
     * Both flags default to false and are set only from arguments, so a fragment created without
     * arguments hides both sections.
     */
    private var requiresName: Boolean = false
    private var requiresDateOfBirth: Boolean = false

    /**
     * Built once and reused on later onStart calls; removeCallbacks leaves it attached to the date
     * view.
     */
    private var onBirthDateClickListener: View.OnClickListener? = null
    /**
     * Stays null until a date is loaded or picked, and validateDateOfBirth then receives null.
     */
    private var dateOfBirth: LocalDate? = null

    /**
     * Only hides sections, so a required section relies on the layout's own default visibility.
     */
    private fun setViewsVisibility() {
        if (!requiresName) {
            view?.findViewById<View>(R.id.containerName)?.visibility = View.GONE
        }
        if (!requiresDateOfBirth) {
            view?.findViewById<View>(R.id.containerDateOfBirth)?.visibility = View.GONE
        }
    }

    /**
     * Each call creates fresh watcher objects, so removeCallbacks must run in onStop or repeated
     * start/stop cycles would stack duplicate watchers.
     */
    private fun addCallbacks() {
        if (requiresName) {
            firstNameTextWatcher = getTextWatcherForView(firstNameText)
            firstNameText.editText?.addTextChangedListener(firstNameTextWatcher)

            lastNameTextWatcher = getTextWatcherForView(lastNameText)
            lastNameText.editText?.addTextChangedListener(lastNameTextWatcher)
        }

        if (requiresDateOfBirth) {
            if (onBirthDateClickListener == null) {
                onBirthDateClickListener = View.OnClickListener {
                    showDatePickerDialog()
                }
            }
            dateOfBirthValue.setOnClickListener(onBirthDateClickListener)
        }
    }

    /**
     * Resets the error state and red text set by showErrorForNameView as soon as the user edits a
     * field that was flagged.
     */
    private fun getTextWatcherForView(textInputLayout: TextInputLayout) =
        object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                if (textInputLayout.isErrorEnabled) {
                    textInputLayout.isErrorEnabled = false
                    textInputLayout.editText?.setTextColor(
                        ContextCompat.getColor(requireContext(), R.color.black_87)
                    )
                }
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        }

    private fun showErrorForNameView(textInputLayout: TextInputLayout, errorMessage: String) {
        textInputLayout.error = errorMessage
        textInputLayout.editText?.setTextColor(
            ContextCompat.getColor(requireContext(), R.color.scarlet)
        )
    }

    /**
     * All three messages are computed whatever the flags, but only the first failing required
     * check is shown, in the order first name, last name, date; with both names empty, only the
     * first name gets an error.
     */
    private fun validateViews(): Boolean {
        val firstNameErrorMessage =
            consentReviewViewModel.validateName(firstNameText.editText?.text.toString())
        val lastNameErrorMessage =
            consentReviewViewModel.validateName(lastNameText.editText?.text.toString())
        val dateOfBirthErrorMessage =
            consentReviewViewModel.validateDateOfBirth(dateOfBirth)
        return when {
            requiresName && firstNameErrorMessage != null -> {
                showErrorForNameView(firstNameText, firstNameErrorMessage)
                false
            }
            requiresName && lastNameErrorMessage != null -> {
                showErrorForNameView(lastNameText, lastNameErrorMessage)
                false
            }
            // The date value is a plain text view with no error slot, so its message appears as a
            // toast.
            requiresDateOfBirth && dateOfBirthErrorMessage != null -> {
                Toast.makeText(
                    requireContext(),
                    dateOfBirthErrorMessage, Toast.LENGTH_SHORT
                ).show()
                false
            }
            else -> {
                true
            }
        }
    }

    private fun fillViewsWithExistingData() {
        if (requiresName) {
            // Null values are skipped, leaving the field empty with its hint visible.
            stepResponse.getFirstName()?.let { firstNameText.editText?.setText(it) }
            stepResponse.getLastName()?.let { lastNameText.editText?.setText(it) }
        }
        if (requiresDateOfBirth) {
            stepResponse.getDateOfBirth()?.let {
                dateOfBirth = it
                showFormattedDateOfBirth()
            }
        }
    }

    /**
     * Name text is written even when the name section is hidden, so those fields save whatever
     * text they hold.
     */
    private fun updateStepResponse() {
        stepResponse.setFirstName(firstNameText.editText?.text.toString())
        stepResponse.setLastName(lastNameText.editText?.text.toString())
        stepResponse.setDateOfBirth(dateOfBirth)
        viewModel.onSaveStep(StepAction.ACTION_NONE, stepResponse)
    }

    private fun showDatePickerDialog() {
        val builder = MaterialDatePicker.Builder.datePicker()
        builder.setTheme(R.style.ThemeOverlay_MaterialComponents_MaterialCalendar)
        val constraintsBuilderRange = CalendarConstraints.Builder()
        // Latest selectable date is now minus the minimum age
        val todayTimeStamp =
            LocalDateTime.now().minusYears(consentReviewViewModel.minimumAgeInYears.toLong())
                .toInstant(ZoneOffset.UTC).toEpochMilli()
        constraintsBuilderRange.setEnd(todayTimeStamp)

        // A stored date gets the current time of day only to build an instant; with no date, the
        // picker opens on the latest allowed day.
        val selection = dateOfBirth?.atTime(LocalTime.now())?.toInstant(ZoneOffset.UTC)
            ?.toEpochMilli() ?: todayTimeStamp

        builder.setSelection(selection)
        constraintsBuilderRange.setOpenAt(selection)
        builder.setCalendarConstraints(constraintsBuilderRange.build())

        val picker = builder.build()
        picker.addOnPositiveButtonClickListener {
            // Converts back with the same UTC offset used for the selection, so the chosen
            // calendar day round-trips without shifting.
            dateOfBirth =
                Instant.ofEpochMilli(it).atOffset(ZoneOffset.UTC).toLocalDate()
            showFormattedDateOfBirth()
        }
        // Uses the child fragment manager so the dialog belongs to this fragment; the picker's own
        // toString serves as the tag.
        picker.show(childFragmentManager, picker.toString())
    }

    private fun showFormattedDateOfBirth() {
        // Uses the default locale's medium date style; a null date sets the text to null.
        dateOfBirthValue.text = dateOfBirth?.format(
            DateTimeFormatter.ofLocalizedDate(
                FormatStyle.MEDIUM
            )
        )
    }

    /**
     * Only the name watchers are removed; the date click listener stays on its view.
     */
    private fun removeCallbacks() {
        if (requiresName) {
            firstNameText.editText?.removeTextChangedListener(firstNameTextWatcher)
            firstNameTextWatcher = null

            lastNameText.editText?.removeTextChangedListener(lastNameTextWatcher)
            lastNameTextWatcher = null
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Must run before fillViewsWithExistingData, which reads this response.
        stepResponse = viewModel.consentReviewStepResponse
        arguments?.let {
            requiresName =
                it.getBoolean(ARGUMENT_REQUIRES_NAME, false)
            requiresDateOfBirth =
                it.getBoolean(ARGUMENT_REQUIRES_BIRTH_DATE, false)
        }
        firstNameText = view.findViewById(R.id.firstNameText)
        lastNameText = view.findViewById(R.id.lastNameText)
        dateOfBirthLabel = view.findViewById(R.id.dateOfBirthLabel)
        dateOfBirthValue = view.findViewById(R.id.dateOfBirthValue)
        taskTitle = view.findViewById(R.id.taskTitle)

        with(taskTitle) {
            text = viewModel.taskTitle
        }

        with(firstNameText) {
            editText?.isSingleLine = true
            hint = localizationUtils.getLocalizedString(requireContext(), R.string.md_name_first)
        }

        with(lastNameText) {
            editText?.isSingleLine = true
            hint = localizationUtils.getLocalizedString(requireContext(), R.string.md_name_last)
        }

        with(dateOfBirthValue) {
            isSingleLine = true
        }

        with(dateOfBirthLabel) {
            text = localizationUtils.getLocalizedString(requireContext(), R.string.md_consent_dob_full)
        }

        // Hiding comes before filling, and both depend on the flags read above.
        setViewsVisibility()
        fillViewsWithExistingData()
    }

    override fun onStart() {
        super.onStart()
        addCallbacks()
    }

    /**
     * Watchers are detached before the save, so the save reads the final field text.
     */
    override fun onStop() {
        super.onStop()
        removeCallbacks()
        updateStepResponse()
    }

    /**
     * Saves whatever has been entered and returns true without running validation.
     */
    override fun onBackPressed(): Boolean {
        updateStepResponse()
        return true
    }

    /**
     * Saves before validating, so the entered values are kept in the response even when validation
     * returns false.
     */
    override fun onPositivePressed(): Boolean {
        updateStepResponse()
        return validateViews()
    }

    /**
     * Returns true without copying the field values into the response.
     */
    override fun onNegativePressed(): Boolean {
        return true
    }

    companion object {
        const val ARGUMENT_REQUIRES_NAME = "requires_name"
        const val ARGUMENT_REQUIRES_BIRTH_DATE = "requires_birth_date"

        /**
         * Passes the two flags through the arguments bundle, which the Android framework keeps
         * when it recreates the fragment.
         */
        fun newInstance(
            requiresName: Boolean,
            requiresBirthDate: Boolean
        ): ConsentReviewUserInfoFragment {
            val bundle = Bundle()
            bundle.putBoolean(ARGUMENT_REQUIRES_NAME, requiresName)
            bundle.putBoolean(ARGUMENT_REQUIRES_BIRTH_DATE, requiresBirthDate)
            val fragment = ConsentReviewUserInfoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }
}
