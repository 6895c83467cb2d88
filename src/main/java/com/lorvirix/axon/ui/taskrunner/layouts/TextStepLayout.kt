/*
 * Renders one text-entry step of a task runner and records what the user types in a
 * TextStepResponse that is reported to the StepCallback. initialize must run first: it assigns the
 * lateinit step, response, theme and views, then builds the fields, applies the theme, restores
 * earlier input and attaches listeners, in that order. Each change to the main field launches a
 * coroutine on the main dispatcher that stores the value, runs LiveTextResponseValidator and
 * switches the field between a green valid look and a red invalid look. Password-mapped secure
 * steps also track strength in the response and colour a confirmation field by whether it matches.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat

import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.MdAxon
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StepValidationResult
import com.lorvirix.axon.managers.taskrunner.TextStepResponse
import com.lorvirix.axon.managers.taskrunner.validator.LiveTextResponseValidator
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.TextStep
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.addEndIconDrawable
import com.lorvirix.axon.utils.resetEndIconDrawable
import com.lorvirix.axon.utils.AxonUtils2
import com.lorvirix.axon.utils.LocalizationUtils

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * UI Representation of a step that can render userInput field (text)
 * this also maps to the layout file `md_step_layout_text`
 */
class TextStepLayout : ConstraintLayout, StepLayout, FormSubStep, CoroutineScope, KoinComponent {

    //region init
    @JvmOverloads
    constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : super(context, attrs, defStyleAttr) {
        // attachToRoot is true, so the inflated views become children of this layout, which is why
        // initViews can find them with findViewById on this.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_text, this, true)
    }

    private lateinit var taskTheme: TaskTheme
    private lateinit var step: TextStep
    /**
     * Lazy, so it is built on the first validate call, after initialize has set step; reading it
     * before step is assigned would throw UninitializedPropertyAccessException.
     */
    private val validator: LiveTextResponseValidator by lazy {
        LiveTextResponseValidator(
            context,
            getKoin().get<MdAxon>(),
            step,
            getKoin().get<AxonUtils2>()
        )
    }

    /**
     * Stays null until setStepCallback is called; response changes made before that are stored but
     * not reported.
     */
    private var stepCallback: StepCallback? = null
    private lateinit var inputMethodManager: InputMethodManager
    private lateinit var stepResponse: TextStepResponse
    private val job: CompletableJob = Job()
    /**
     * Main dispatcher plus this layout's job, so the validation coroutines launched from text
     * watchers run on the UI thread and may touch views directly.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var textEntry: TextInputLayout
    private lateinit var textEntryVerify: TextInputLayout
    private lateinit var invalidReasonTitle: TextView
    private lateinit var invalidReasonDescription: TextView
    //endregion

    //region StepLayout interface
    //to avoid steps header repetition on consecutive steps of the same type
    private var showHeader: Boolean = true

    /**
     * Resolved through Koin on first use; supplies the localized hints and the mismatch toast
     * text.
     */
    private val localizationUtils: LocalizationUtils by inject()


    /**
     * A step that is not a TextStep, or a null or non-text response, makes the casts below throw.
     * showHeader is assigned before initViews because addTitle and addDescription read it, and
     * restoreData runs before setupCallbacks so restored text fires no watcher, validation or
     * callback.
     */
    override fun initialize(
        step: Step,
        stepResponse: StepResponse<*>?,
        taskTheme: TaskTheme,
        showHeader: Boolean
    ) {
        this.step = step as TextStep
        this.stepResponse = stepResponse as TextStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader

        // Used by the focus and detach handlers to hide the soft keyboard.
        inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        initViews()
        applyTheme()
        restoreData()
        setupCallbacks()
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
    //endregion

    //region private and public methods

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.stepQuestion)
        textEntry = findViewById(R.id.stepEntryTextInputLayout)
        textEntryVerify = findViewById(R.id.stepVerifyTextInputLayout)
        invalidReasonTitle = findViewById(R.id.invalid_reason_title)
        invalidReasonDescription = findViewById(R.id.invalid_reason_description)

        addTitle()
        addDescription()

        // The question is parsed as compact HTML; a null or blank question hides its view instead
        // of showing an empty line.
        if (!step.question.isNullOrBlank()) {
            stepQuestion.text = HtmlCompat.fromHtml(step.question, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepQuestion.visibility = View.GONE
        }
        // Input type
        textEntryVerify.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_body_text_secure)
        // The placeholder only wins for non-secure steps; a secure step replaces this hint with
        // the secure hint further down.
        if (step.placeholder != null) {
            textEntry.editText?.hint = step.placeholder
        } else {
            textEntry.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_body_text)
        }
        // Max text length.
        val maxTextLength = step.maximumLength?.toInt() ?: 0
        // A null or non-positive maximumLength adds no limit; with maximumLength 20 the field
        // accepts at most 20 characters. Assigning the array replaces any filters the field
        // already had.
        if (maxTextLength > 0) {
            // Max length available.
            textEntry.editText?.filters = arrayOf(InputFilter.LengthFilter(maxTextLength))
        }
        // Input type - base, without password.
        var inputType: Int
        // Only the mapping "mobile" selects the phone keyboard; every other mapping, "password"
        // included, uses the text class.
        inputType = if (step.accountMapping == "mobile") {
            // Phone number.
            InputType.TYPE_CLASS_PHONE
        } else {
            // Text.
            InputType.TYPE_CLASS_TEXT
        }

        // Input type - password styles.
        if (step.isSecure) {
            // Add password type attributes.
            inputType = inputType or InputType.TYPE_TEXT_VARIATION_PASSWORD
            // Masks the typed characters in addition to the password input variation.
            textEntry.editText?.transformationMethod = PasswordTransformationMethod.getInstance()
            textEntry.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_body_text_secure)
        }

        // Input type - multiline
        if (step.allowMultipleLines) {
            // Multiline fields grow up to 8 lines; otherwise the field is forced to a single line.
            inputType = inputType or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            textEntry.editText?.maxLines = 8
        } else {
            textEntry.editText?.setSingleLine()
            textEntry.editText?.maxLines = 1
        }
        // The combined input type is set with a single call.
        textEntry.editText?.inputType = inputType

        // For password set correct fields.
        if (step.accountMapping == "password") {
            // The confirmation field appears only for the "password" mapping; its hint is the
            // confirm prefix followed by the placeholder, or a generic confirm hint when there is
            // none.
            if (step.placeholder != null) {
                textEntryVerify.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_body_text_secure_confirm_prefix) + step.placeholder
            } else {
                textEntryVerify.editText?.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_body_text_secure_confirm)
            }

            // Max text length.
            if (maxTextLength > 0) {
                // Max length available.
                textEntryVerify.editText?.filters = arrayOf(InputFilter.LengthFilter(maxTextLength))
            }

            // Mirrors the main field's line settings so both fields behave the same.
            if (step.allowMultipleLines) {
                textEntryVerify.editText?.maxLines = 8
            } else {
                textEntryVerify.editText?.setSingleLine()
                textEntryVerify.editText?.maxLines = 1
            }

            // Reuses the combined input type, so the confirmation gets the same keyboard and
            // password flags.
            textEntryVerify.editText?.inputType = inputType
            // enable verify field
            textEntryVerify.visibility = View.VISIBLE
        }
    }

    private fun addTitle() {
        // The title shows only when the header is enabled and the text is not blank; otherwise it
        // is removed from layout.
        val showTitle = showHeader && !step.text.isNullOrBlank()
        if (showTitle) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepTitle.visibility = View.GONE
        }
    }

    private fun addDescription() {
        // Same rule as the title, applied to the description.
        val showDescription = showHeader && !step.description.isNullOrBlank()
        if (showDescription) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text = HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepDescription.visibility = View.GONE
        }
    }

    private fun applyTheme() {
        val progressBar = findViewById<ProgressBar>(R.id.md_loader)
        val progressDrawable: Drawable = progressBar.indeterminateDrawable
        // SRC_IN keeps the spinner's shape and alpha but paints it in the theme's primary colour.
        progressDrawable.setColorFilter(taskTheme.colorPrimary, PorterDuff.Mode.SRC_IN)
    }

    private fun restoreData() {
        // Only non-empty, non-secure values are restored, so secure entries must be typed again.
        // Both fields receive the value.
        if (stepResponse.response != null) {
            // Assumes the stored response is a String; any other type makes this cast throw.
            val enteredValue: String = stepResponse.response as String
            if (enteredValue.isNotEmpty()) {
                // Restore data if it's not a password.
                if (!step.isSecure) {
                    textEntry.editText?.setText(enteredValue)
                    textEntryVerify.editText?.setText(enteredValue)
                }
            }
        }
    }

    /**
     * Each call adds new watchers, so calling it again would run every handler, and every
     * validation, twice per edit.
     */
    fun setupCallbacks() {
        // Validate the entered value on every change.
        textEntry.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // One coroutine per keystroke; because Dispatchers.Main posts the work, the body
                // runs after this watcher and any later ones have returned.
                launch {
                    // The current confirmation text is passed along so the response always holds
                    // both values.
                    processEnteredValue(s.toString(), textEntryVerify.editText?.text?.toString())
                }
            }
            override fun afterTextChanged(s: Editable) {}
        })
        textEntry.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                // Hides the keyboard as soon as the main field loses focus.
                inputMethodManager.hideSoftInputFromWindow(windowToken, 0)
            }
        }

        // Confirmation handling is attached only when the step is secure and mapped to "password".
        if (step.isSecure && step.accountMapping == "password") {
            // Live password check.
            textEntry.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Runs before the posted validation, so it colours the field from the strength
                    // of the previous value; the validation then calls updatePasswordFieldColor
                    // again with the new result.
                    updatePasswordFieldColor(stepResponse.passwordStrong)
                }
                override fun afterTextChanged(s: Editable) {}
            })

            // Masks the confirmation field as well.
            textEntryVerify.editText?.transformationMethod = PasswordTransformationMethod.getInstance()
            // Password compare.
            textEntryVerify.editText?.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                    // Edits in the confirmation field store both values and notify the callback
                    // but do not rerun validation.
                    setStepResponseValue(
                        textEntry.editText?.text.toString(),
                        s.toString()
                    )
                    // Update fields color (second one).
                    updateSecondaryPasswordFieldUnderlineColor()
                }
                override fun afterTextChanged(s: Editable) {}
            })
            textEntryVerify.onFocusChangeListener = object : View.OnFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        // Focus lost change.
                        val textEntryVerifyText = textEntryVerify.editText?.text.toString()
                        val textEntryText = textEntry.editText?.text.toString()

                        // Shows a mismatch toast when the confirmation loses focus and differs
                        // from the main field; two empty fields count as equal, so no toast.
                        if (textEntryVerifyText != textEntryText) {
                            Toast.makeText(
                                context,
                                localizationUtils.getLocalizedString(context, R.string.md_step_body_text_no_match),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                }
            }
        }
    }


    override fun markErrorFields(stepId: String) {
        // Paints the question and both input backgrounds in the theme's failure colour;
        // resetErrorFieldsColors undoes this.
        stepQuestion.setTextColor(taskTheme.actionFailedColor)
        ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(taskTheme.actionFailedColor))
        ViewCompat.setBackgroundTintList(textEntryVerify, ColorStateList.valueOf(taskTheme.actionFailedColor))
    }

    override fun resetErrorFieldsColors() {
        // Restores the theme's principal text colour and a black background tint on both inputs.
        stepQuestion.setTextColor(taskTheme.principalTextColor)
        ViewCompat.setBackgroundTintList(textEntry, ColorStateList.valueOf(Color.BLACK))
        ViewCompat.setBackgroundTintList(textEntryVerify, ColorStateList.valueOf(Color.BLACK))
    }

    protected fun setStepResponseValue(response: String, secondResponse: String? = null) {
        // Mutates the shared response object in place, then notifies the callback; omitting
        // secondResponse sets verifiedPasswordValue to null.
        stepResponse.response = response
        // Additional response data.
        stepResponse.verifiedPasswordValue = secondResponse
        stepCallback?.notifyResponseChange(stepResponse)
    }

    //region third party helper view methods (keyboard, underline colors, etc)

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Hides the keyboard with the parent's window token; the parent must be a ViewGroup or the
        // cast throws.
        inputMethodManager.hideSoftInputFromWindow(
            (this.parent as ViewGroup).windowToken,
            0
        )
    }


    internal fun changeTextInputColor(textInput: TextInputLayout, color: Int) {
        // Changes the stroke colour of the input's box; it is the single place the valid, invalid
        // and match colours are applied.
        textInput.setBoxStrokeColor(color)
    }

    private fun hideFieldInvalidState() {
        // Clears the end icon and hides both reason texts.
        textEntry.resetEndIconDrawable()
        invalidReasonTitle.visibility = View.GONE
        invalidReasonDescription.visibility = View.GONE
    }

    private fun hideFieldValidState() {
        textEntry.resetEndIconDrawable()
    }

    private fun showFieldValidState() {
        textEntry.addEndIconDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_check_mark_green
            )
        )
    }

    /**
     * Green outline, cleared reason texts, error icon removed and the check-mark icon shown.
     */
    private fun setFieldAsValid() {
        changeTextInputColor(textEntry, Color.GREEN)
        invalidReasonTitle.text = ""
        invalidReasonDescription.text = ""
        hideFieldInvalidState()
        showFieldValidState()
    }

    private fun setFieldAsInvalid(warning: String, suggestions: List<String>?) {
        changeTextInputColor(textEntry, Color.RED)
        hideFieldValidState()
        invalidReasonTitle.text = warning
        // An empty warning hides the title instead of showing a blank line.
        invalidReasonTitle.visibility = if (warning.isEmpty()) View.GONE else View.VISIBLE

        // With null suggestions the description's text and visibility are left as they were.
        if (suggestions != null) {
            // Suggestions are shown one per line.
            invalidReasonDescription.text = suggestions.joinToString("\n")
            invalidReasonDescription.visibility = View.VISIBLE
        }

        textEntry.addEndIconDrawable(
            ContextCompat.getDrawable(
                context,
                R.drawable.ic_error_red
            )
        )
    }

    /**
     * Stores the entered value and validates it, updating the field's valid or invalid state.
     * Secure password steps also track the password strength.
     */
     suspend fun processEnteredValue(response: String, secondResponse: String? = null) {
        // The value is stored and reported before validation, so the callback sees every edit,
        // valid or not.
        setStepResponseValue(response, secondResponse)
        if (step.isSecure && step.accountMapping == "password") {
            // Password contains a different logic
            when (val validation = validator.validate(response)) {
                is StepValidationResult.Valid -> {
                    // The strength flag is kept in the response so the strength watcher and later
                    // code can read it.
                    stepResponse.passwordStrong = true
                    setFieldAsValid()
                    updatePasswordFieldColor(stepResponse.passwordStrong)
                }
                is StepValidationResult.Invalid -> {
                    stepResponse.passwordStrong = false
                    // The message comes from the validation result, and the suggestion list from
                    // the serializable "data" entry of its bundle, when present.
                    setFieldAsInvalid(validation.errorMsg, validation.data?.getSerializable("data") as ArrayList<String>?)
                    updatePasswordFieldColor(stepResponse.passwordStrong)
                }
            }
            return
        }
        // Non-password steps show the step's invalidMessage, falling back to a default localized
        // text, and never list suggestions.
        when (val validation = validator.validate(response)) {
            is StepValidationResult.Valid -> {
                setFieldAsValid()
            }
            is StepValidationResult.Invalid -> {
                setFieldAsInvalid(step.invalidMessage
                    ?: context.getString(R.string.md_step_body_text_not_valid), null)
            }
        }
    }

    private fun updatePasswordFieldColor(isPasswordStrong: Boolean) {
        // Read so an empty field can keep the neutral colour instead of red.
        val passwordValue = textEntry.editText?.text.toString()
        // Update second field.
        updateSecondaryPasswordFieldUnderlineColor()
        // Color for main field.
        if (isPasswordStrong) {
            // Strong password gives green plus the valid state; a weak non-empty one gives red; an
            // empty field gets the theme's secondary colour.
            changeTextInputColor(textEntry, Color.GREEN)
            setFieldAsValid()
        } else if (!passwordValue.isNullOrEmpty()) {
            // Mark as invalid only when user put some value.
            changeTextInputColor(textEntry, Color.RED)
        } else {
            changeTextInputColor(textEntry, taskTheme.colorSecondary)
        }
    }

    private fun updateSecondaryPasswordFieldUnderlineColor() {
        val primaryPass = textEntry.editText?.text.toString()
        val secondPass = textEntryVerify.editText?.text.toString()

        // Both empty gives the secondary colour; equal non-empty values give green; a non-empty,
        // differing confirmation gives red; an empty confirmation while the main field has text
        // gives the primary colour. For example, "abc" against "ab" is red, and "abc" against ""
        // is primary.
        if (primaryPass.isEmpty() && secondPass.isEmpty()) {
            // Reset value.
            changeTextInputColor(textEntryVerify, taskTheme.colorSecondary)
        } else if (primaryPass == secondPass) {
            // Strings are equals.
            changeTextInputColor(textEntryVerify, Color.GREEN)
        } else if (secondPass.isNotEmpty()) {
            // Strings are not equal.
            changeTextInputColor(textEntryVerify, Color.RED)
        } else {
            // Strings are not equal.
            changeTextInputColor(textEntryVerify, taskTheme.colorPrimary)
        }
    }
    //endregion
}
