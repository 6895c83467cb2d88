/*
 * Shows one text-choice question step as a list of tappable choices and keeps a string answer in
 * step with what the user picks. Nothing works until initialize runs, which stores the step,
 * response and theme, then binds the header and question text, picks a single- or
 * multiple-selection adapter with its click listener, and applies any saved answer to that
 * adapter. Each click rewrites the shared StringStepResponse and reports it through the optional
 * step callback. The error methods only recolor the question text.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvirix.axon.R
import com.lorvirix.axon.cs.CSLayoutStep
import com.lorvirix.axon.cs.CSTaskHelper
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.managers.taskrunner.StringStepResponse
import com.lorvirix.axon.model.MDChoice
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.step.TextChoiceStep
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.ui.taskrunner.adapter.TextMultipleChoiceAdapter
import com.lorvirix.axon.ui.taskrunner.adapter.TextSingleChoiceAdapter
import com.lorvirix.axon.utils.ItemClickHelper

class TextChoiceStepLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, FormSubStep, CSLayoutStep {

    /**
     * The click listeners change this object in place, so the response passed to initialize always
     * holds the current answer.
     */
    private lateinit var stepResponse: StringStepResponse
    private lateinit var step: TextChoiceStep
    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepQuestion: TextView

    private lateinit var recyclerView: RecyclerView
    private var stepCallback: StepCallback? = null
    override var csTaskHelper: CSTaskHelper? = null

    /**
     * When false, the title and description are hidden, but the question is still shown.
     */
    private var showHeader: Boolean = true

    private lateinit var taskTheme: TaskTheme

    init {
        // Attaching to this view makes the inflated views its children, which is what lets
        // initViews find them with findViewById.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_text_choice, this, true)
    }

    private fun addDescription() {
        // A description made only of whitespace counts as blank and is hidden. The check also
        // guarantees the non-null assertion below holds.
        if (showHeader && !step.description.isNullOrBlank()) {
            stepDescription.visibility = View.VISIBLE
            stepDescription.text = HtmlCompat.fromHtml(
                step.description!!,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        } else {
            stepDescription.visibility = View.GONE
        }
    }

    private fun addTitle() {
        if (showHeader && !step.text.isNullOrBlank()) {
            stepTitle.visibility = View.VISIBLE
            stepTitle.text = HtmlCompat.fromHtml(
                step.text!!,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        } else {
            stepTitle.visibility = View.GONE
        }
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepQuestion = findViewById(R.id.stepQuestion)
        recyclerView = findViewById(R.id.text_choice_list)

        addTitle()
        addDescription()

        // The question ignores showHeader and is hidden only when it is blank.
        if (step.question.isNullOrBlank()) {
            stepQuestion.visibility = View.GONE
        } else {
            stepQuestion.text = HtmlCompat.fromHtml(
                step.question!!,
                HtmlCompat.FROM_HTML_MODE_COMPACT
            )
        }

        // With nested scrolling off, the list moves with the enclosing scroll container instead of
        // scrolling by itself.
        ViewCompat.setNestedScrollingEnabled(recyclerView, false)
        recyclerView.layoutManager = LinearLayoutManager(context)
    }

    private fun restoreData() {
        // This must run after setupCallbacks, because it casts the adapter chosen there, and
        // before that the adapter is null.
        if (step.allowMultiples) {
            val stringResponse = stepResponse.response
            if (stringResponse != null) {
                val adapter =
                    recyclerView.adapter as TextMultipleChoiceAdapter
                // Multiple selections are stored as colon-separated choice values
                val responses = stringResponse.split(":".toRegex())
                    .toTypedArray()
                val textChoices: List<MDChoice<String>> = step.textChoices
                // For example, a stored "a:c" splits into "a" and "c", and each one that matches a
                // choice value toggles that choice's position. Values that match no choice are
                // skipped.
                for (value in responses) {
                    val choice = textChoices.find { it.value == value }
                    if (choice != null) {
                        adapter.toggleSelection(textChoices.indexOf(choice))
                    }
                }

            }
        } else {
            val stringResponse = stepResponse.response
            stringResponse?.let {
                val choices = step.textChoices
                val adapter =
                    recyclerView.adapter as TextSingleChoiceAdapter
                // The whole stored string must equal one choice value exactly. With no match,
                // nothing is selected.
                val choice = choices.find { it.value == stringResponse }
                choice?.let {
                    adapter.selectItem(choices.indexOf(choice))
                }
            }
        }
    }

    private fun setupCallbacks() {
        if (step.allowMultiples) {
            val adapter =
                TextMultipleChoiceAdapter(context, step.textChoices)
            // ItemClickHelper detects clicks on the RecyclerView, and the listener holds on to
            // this local adapter, not to recyclerView.adapter.
            ItemClickHelper.addTo(recyclerView)
                .setOnItemClickListener(object : ItemClickHelper.OnItemClickListener {
                    override fun onItemClicked(
                        recyclerView: RecyclerView,
                        position: Int,
                        itemView: View
                    ) {
                        adapter.toggleSelection(position)
                        // The response is rebuilt from the adapter's whole selection on every tap,
                        // so it reflects every selected item and not just the last one tapped.
                        stepResponse.response = adapter.getSelectedValuesAsResult()
                        stepCallback?.notifyResponseChange(stepResponse)
                    }
                })

            recyclerView.adapter = adapter
        } else {
            val adapter =
                TextSingleChoiceAdapter(context, step.textChoices)
            ItemClickHelper.addTo(recyclerView)
                .setOnItemClickListener(object : ItemClickHelper.OnItemClickListener {
                    override fun onItemClicked(
                        recyclerView: RecyclerView,
                        position: Int,
                        itemView: View
                    ) {
                        adapter.selectItem(position)
                        stepResponse.response = adapter.getSelectedValueAsResult()
                        stepCallback?.notifyResponseChange(stepResponse)

                        // For this custom type, the chosen value is also stored under
                        // ANSWER_JOURNEY_NUMBER. csTaskHelper must be assigned before such a
                        // click, or the non-null assertion throws.
                        if (step.customType == "study_journey_visit") {
                            csTaskHelper!!.trackedAnswersMap.put(
                                CSTaskHelper.ANSWER_JOURNEY_NUMBER,
                                stepResponse.response.toString()

                            )
                        }
                    }
                })

            recyclerView.adapter = adapter
        }
    }

    /**
     * The step must be a TextChoiceStep and the response a non-null StringStepResponse, or the
     * casts below fail. The three setup calls depend on this order.
     */
    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        this.step = step as TextChoiceStep
        this.stepResponse = stepResponse as StringStepResponse
        this.taskTheme = taskTheme
        this.showHeader = showHeader

        initViews()
        setupCallbacks()
        restoreData()
    }

    /**
     * stepId is not used, and only the question color changes.
     */
    override fun markErrorFields(stepId: String) {
        stepQuestion.setTextColor(taskTheme.actionFailedColor)
    }

    override fun resetErrorFieldsColors() {
        stepQuestion.setTextColor(taskTheme.principalTextColor)
    }

    /**
     * Clicks made before a callback is set still update the response but are not reported.
     */
    override fun setStepCallback(stepCallback: StepCallback) {
        this.stepCallback = stepCallback
    }
}
