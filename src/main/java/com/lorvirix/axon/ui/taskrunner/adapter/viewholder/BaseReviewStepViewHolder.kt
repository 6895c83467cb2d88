/*
 * Holds the binding shared by every review-step row. Subclasses call bind through super first,
 * which shows or hides the edit button depending on whether a click handler exists and sets the
 * row margins. They then fill their own views through StepResultViewUtils, which carries the
 * holder's isInForm flag and uses it to choose title styles and question text. Taps on the edit
 * button reach onClick, which reports the adapter position to the click handler.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.content.Context
import android.text.Spanned
import android.view.View
import android.widget.TextView
import androidx.annotation.CallSuper
import androidx.annotation.VisibleForTesting
import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter
import com.lorvirix.axon.utils.LocalizationUtils
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 * Base Class for all [StepResponse] data binding.
 * [bind] function have the default binding of the edit button and item layout parameters
 * (margins) for all the ViewHolders.
 */
abstract class BaseReviewStepViewHolder(itemView: View,
                                        val clickHandler: ReviewStepAdapter.InternalClickDelegate?,
                                        val isInForm: Boolean = false) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

    /**
     * LocalizationUtils is resolved lazily through Koin, so it is first looked up when
     * getLocalizedString runs.
     */
    class StepResultViewUtils(val isInForm: Boolean = false) : KoinComponent {

        private val localizationUtils by inject<LocalizationUtils>()

        fun setQuestion(textView: TextView, step: Step) {
            // In a form, or when the step has no question, step.text is shown instead, and if that
            // is also empty the view is hidden and cleared. For example, a step with question "Q"
            // and text "T" shows "Q" outside a form but "T" inside one.
            if (step.question.isNullOrEmpty() || isInForm) {
                if (step.text.isNullOrEmpty()) {
                    textView.visibility = View.GONE
                    textView.text = ""
                } else {
                    textView.visibility = View.VISIBLE
                    textView.text = getHtmlCompat(step.text)
                }
            } else {
                textView.visibility = View.VISIBLE
                textView.text = getHtmlCompat(step.question)
            }
        }

        fun setAnswer(textView: TextView, answer: String?) {
            // Null or empty counts as skipped and shows the localized skipped label in jade green
            // on the skipped background. Both branches set both the colour and the background, so
            // a recycled view does not keep the other branch's style.
            if (answer.isNullOrEmpty()) {
                textView.text = getLocalizedString(textView.context, R.string.md_reviewstep_skipped)
                textView.setTextColor(textView.resources.getColor(R.color.jade_green, null))
                textView.setBackgroundResource(R.drawable.reviewstep_skipped_rect)
            } else {
                textView.text = answer
                textView.setTextColor(textView.resources.getColor(R.color.greyish_brown, null))
                textView.setBackgroundColor(textView.resources.getColor(R.color.athens_gray, null))
            }
        }

        fun setTitle(textView: TextView, title: String?) {
            if (title.isNullOrBlank()) {
                textView.visibility = View.GONE
            } else {
                textView.setTextAppearance(if (isInForm) {
                    R.style.review_step_form_sub_step_title_style
                } else {
                    R.style.review_step_sub_step_title_style
                })
                textView.visibility = View.VISIBLE
                textView.text = getHtmlCompat(title)
            }
        }

        fun getLocalizedString(context: Context, resId: Int): String {
            return localizationUtils.getLocalizedString(context, resId)
        }

        /**
         * FROM_HTML_MODE_LEGACY is 0 in HtmlCompat, so the combined flags equal
         * FROM_HTML_MODE_COMPACT, which separates block elements with single line breaks.
         */
        fun getHtmlCompat(text: String): Spanned {
            return HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT or HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
    }

    /**
     * It is a var so tests can replace it; by default it is built with this holder's isInForm.
     */
    @VisibleForTesting
    var stepResultViewUtils: StepResultViewUtils = StepResultViewUtils(isInForm)

    /**
     * It is nullable because a row layout may lack the edit button, in which case the ?. calls
     * below do nothing.
     */
    private val button: View? = itemView.findViewById<View?>(R.id.reviewStepEditButton)

    @CallSuper
    open fun bind(data: StepResponse<*>) {
        // INVISIBLE keeps the button's space, so rows are laid out alike with or without editing.
        // The listener is removed so a recycled row cannot report taps.
        when (clickHandler != null) {
            true -> {
                button?.visibility = View.VISIBLE
                button?.setOnClickListener(this)
            }

            false -> {
                button?.visibility = View.INVISIBLE
                button?.setOnClickListener(null)
            }
        }

        itemView.resources.run {
            // The cast assumes the item view is attached as a RecyclerView child carrying
            // RecyclerView.LayoutParams.
            val layoutParams = itemView.layoutParams as RecyclerView.LayoutParams

            val topMargin = getDimension(if (isInForm) {
                if (this@BaseReviewStepViewHolder is FormSectionStepViewHolder) {
                    R.dimen.reviewStep_section_item_top_margin_in_form
                } else {
                    R.dimen.reviewStep_item_top_margin_in_form
                }
            } else {
                if (this@BaseReviewStepViewHolder is ReviewStepHeaderViewHolder) {
                    R.dimen.md_margin_top

                } else {
                    R.dimen.reviewStep_item_top_margin
                }
            })

            val margin = getDimension(if (this@BaseReviewStepViewHolder is ReviewStepHeaderViewHolder) {
                R.dimen.reviewStep_header_itemview_margin
            } else {
                R.dimen.reviewStep_itemview_margin
            })

            layoutParams.apply {
                this.topMargin = topMargin.toInt()
                // Side margins are applied only outside a form, so rows inside a form keep the
                // left and right margins their params already had; both sides get the same value.
                if (!isInForm) {
                    leftMargin = margin.toInt()
                    rightMargin = leftMargin
                }
            }

            // Assigning the params back makes the view request a new layout with the changed
            // margins.
            itemView.layoutParams = layoutParams
        }
    }

    override fun onClick(v: View?) {
        // adapterPosition can be RecyclerView.NO_POSITION while the adapter is updating, and it is
        // passed on unchanged.
        clickHandler?.onItemTappedAt(adapterPosition)
    }
}
