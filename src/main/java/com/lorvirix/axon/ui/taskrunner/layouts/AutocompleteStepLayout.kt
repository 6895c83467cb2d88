/*
 * A ConstraintLayout step screen that shows an HTML-formatted title, description and question, a
 * text field, and a suggestion list that is refiltered as the user types. initialize must be
 * called first: it casts the step and response, binds views, restores any saved text and only then
 * attaches the text watcher. Each text change writes the text (null when empty) into the shared
 * StringStepResponse and reports it to the callback. Tapping a suggestion copies it into the field
 * and sets updatedViaTouch, so that one change skips refiltering.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.textfield.TextInputLayout
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.step.AutocompleteStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.ui.taskrunner.adapter.AutocompleteAdapter
import com.lorvirix.axon.utils.AutoCompleteFilter
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

class AutocompleteStepLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, KoinComponent {

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView
    private lateinit var stepSuggestions: TextView
    private lateinit var textEntry: TextInputLayout
    private lateinit var recyclerView: RecyclerView

    private lateinit var step: AutocompleteStep
    private var stepCallback: StepCallback? = null
    /**
     * When false, the title and description are hidden whatever their content; the question is
     * shown or hidden independently.
     */
    private var showHeader = true
    private lateinit var stepResponse: StringStepResponse
    private lateinit var taskTheme: TaskTheme

    /**
     * Resolved lazily through Koin on first use, so the Koin container must be started before any
     * text change triggers a search.
     */
    private val autoCompleteFilter: AutoCompleteFilter by inject()
    private var autocompleteAdapter: AutocompleteAdapter? = null

    private val localizationUtils: LocalizationUtils by inject()

    /* this variable is needed because it solves the next corner case:
       - user writes with the keyboard
       - when the word matches with an autocomplete word, it added the text to the input automatically
       - move to next step
       - when coming back to this step, the autocomplete text added automatically shows the list of one item 'particular_word'.
     */
    private var updatedViaTouch: Boolean = false

    init {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_autocomplete, this, true)
    }

    private fun addDescription() {
        val description = step.description
        // Null or blank descriptions hide the view, so an empty gap is never left in the layout.
        if (showHeader && !description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepDescription.visibility = View.GONE
        }
    }

    private fun addTitle() {
        val stepTitleText = step.text
        if (showHeader && !stepTitleText.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(stepTitleText, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepTitle.visibility = View.GONE
        }
    }

    private fun fillStepResponseAndNotifyResponseChange(response: String?) {
        // An empty field is stored as null, so clearing all text reports "no answer" rather than
        // an empty string.
        stepResponse.response = if (response.isNullOrEmpty()) null else response
        // The safe call drops notifications made before setStepCallback, such as text changes
        // during setup.
        stepCallback?.notifyResponseChange(stepResponse)
    }

    private fun fillViewsWithExistingData() {
        val previousResponse = stepResponse.response
        // This runs before initOptionsCallbacks attaches the watcher, so restoring "abc" neither
        // re-notifies the callback nor filters the list; the adapter keeps the full completion
        // list.
        previousResponse?.let { textEntry.editText?.setText(previousResponse) }
    }

    private fun initOptionsCallbacks() {
        textEntry.editText?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(newText: CharSequence, start: Int, count: Int, after: Int) {
                // The response is saved before the flag check, so a tapped suggestion is still
                // stored and reported even though filtering is skipped.
                fillStepResponseAndNotifyResponseChange(newText.toString())
                if (updatedViaTouch) {
                    // after choosing one option from the autocomplete list we should stop executing listener logic
                    updatedViaTouch = false
                    return
                }
                // Filters the full completion list against the current text on every keystroke;
                // matchAnywhere is passed through to decide how matches are made, and the result
                // replaces the adapter's contents.
                val newList = autoCompleteFilter.search(step.completionTextList, step.matchAnywhere, newText.toString())
                autocompleteAdapter?.updateList(newList.toMutableList())
            }

            override fun beforeTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(editable: Editable) = Unit
        })
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.question)
        stepSuggestions = findViewById(R.id.step_suggestions)
        textEntry = findViewById(R.id.step_edittext)
        recyclerView = findViewById(R.id.completion_text_list)

        addTitle()
        addDescription()

        if (step.question.isNullOrBlank().not()) {
            stepQuestion.visibility = View.VISIBLE
            stepQuestion.text = HtmlCompat.fromHtml(step.question!!, HtmlCompat.FROM_HTML_MODE_COMPACT)
        } else {
            stepQuestion.visibility = View.GONE
        }

        // Requires completionTextList to be non-null, or this throws. The click handler sets the
        // flag before setText because setText calls the watcher synchronously, and the watcher
        // must see the flag on that very call.
        autocompleteAdapter = AutocompleteAdapter(context, step.completionTextList!!.toMutableList(), taskTheme.principalTextColor) { v, _ ->
            updatedViaTouch = true
            textEntry.editText!!.setText((v as TextView).text)
        }
        recyclerView.adapter = (autocompleteAdapter)
        textEntry.hint = localizationUtils.getLocalizedString(context, R.string.md_hint_step_body_text)
        stepSuggestions.text = localizationUtils.getLocalizedString(context, R.string.md_autocomplete_step_suggestions)
        textEntry.isHintEnabled = false
    }

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        // Both casts throw if the step is not an AutocompleteStep or the response is null or not a
        // StringStepResponse.
        this.step = step as AutocompleteStep
        this.stepResponse = stepResponse as StringStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader
        // Views must be bound and the adapter created before restoring text or attaching the
        // watcher, since both use textEntry and the watcher uses autocompleteAdapter.
        initViews()
        fillViewsWithExistingData()
        initOptionsCallbacks()
    }

    /**
     * May be called before or after initialize; until then, response changes are not reported.
     */
    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
