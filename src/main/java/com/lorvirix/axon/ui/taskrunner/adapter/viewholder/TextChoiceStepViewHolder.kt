package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.TextChoiceStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter

internal class TextChoiceStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?,
    isInForm: Boolean = false
) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title: TextView = itemView.findViewById(R.id.textChoiceStepQuestionTitle)
    val question: TextView = itemView.findViewById(R.id.textChoiceStepQuestionItself)
    val answer: LinearLayout = itemView.findViewById(R.id.textChoiceStepQuestionAnswer)

    private fun addMargins(view: View, marginTop: Int = 0) {
        val layoutParams = view.layoutParams as? ViewGroup.MarginLayoutParams
        layoutParams?.let {
            it.setMargins(0, marginTop, 0, 0)
        }
        // Assigning the params back makes the view take up the changed margins.
        view.layoutParams = layoutParams
    }

    /**
     * Filter the text choices of the step to get the selected ones and use it subsequently to
     * fill the [answer] view.
     */
    private fun getSelectedChoices(data: StepResponse<*>): List<String> {
        val step = data.step as TextChoiceStep
        // A null response skips the filtering and yields an empty list.
        val response = data.response as String?
        val selectedAnswers: MutableList<String> = mutableListOf()

        response?.let {
            // A choice counts as selected when its value is one of the ":"-joined values of the
            // response. The result follows the order of textChoices, not the order in the response.
            step.textChoices.filter { choice -> it.split(":").contains(choice.value) }
                .forEach { choice ->
                    selectedAnswers.add(choice.text)
                }
        }
        return selectedAnswers
    }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)
        val selectedAnswers = getSelectedChoices(data)

        // Holders are rebound, so views from the previous bind must be removed or the old answers
        // would stay under the new ones.
        if (answer.childCount > 0) {
            answer.removeAllViews()
        }

        // With nothing selected, a single TextView without a bullet is added and setAnswer
        // receives null.
        if (selectedAnswers.isEmpty()) {
            createTextView(false).apply {
                stepResultViewUtils.setAnswer(this, null)
                answer.addView(this)
            }
        } else {
            selectedAnswers.mapIndexed { index, answerText -> index to answerText }
                .forEach {
                    createTextView(index = it.first).apply {
                        // Only the first answer sits flush with the top; each later one is offset
                        // by the item margin so the bullets are spaced apart.
                        val margin = when (it.first) {
                            0 -> 0
                            else -> itemView.resources.getDimension(R.dimen.reviewStep_text_choice_item_margin_top)
                                .toInt()
                        }
                        stepResultViewUtils.setAnswer(this, it.second)
                        addMargins(this, margin)
                        answer.addView(this)
                    }
                }
        }
    }

    /**
     * Helper function to create a TextView to be used inside the answer view. Every choice will
     * be a different TextView with its own specific properties.
     *
     * @param withDrawable whether or not to add a drawable resource to the TextView
     * @param index position of the view inside the parent view; currently unused
     * @return the created TextView already set up to be added to it's parent view
     */
    @VisibleForTesting
    fun createTextView(withDrawable: Boolean = true, index: Int? = 0): TextView {
        val context: Context = itemView.context
        return TextView(context).apply {
            // Full width with wrapped height, so long choice texts wrap inside the answer column.
            val textViewLayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
            val padding =
                itemView.resources.getDimension(R.dimen.md_padding_small).toInt()
            val extraPadding =
                itemView.resources.getDimension(R.dimen.padding_extra_small).toInt()
            setPadding(padding, extraPadding, padding, extraPadding)

            if (withDrawable) {
                val drawablePadding =
                    itemView.resources.getDimension(R.dimen.reviewStep_text_choice_drawable_left_padding)
                        .toInt()
                setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_bullet, 0, 0, 0)
                compoundDrawablePadding = drawablePadding
            }

            // LinearLayout.LayoutParams extends MarginLayoutParams, so the cast in addMargins
            // succeeds for views built here.
            layoutParams = textViewLayoutParams
            setTextAppearance(R.style.review_step_sub_step_answer_style)
        }

    }
}
