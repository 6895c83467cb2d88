/*
 * Shows one reviewed image-choice answer: bind finds the choice whose value equals the response,
 * then loads that choice's image file from the step's output directory with Picasso into a Target,
 * which fills the image and answer text once decoded. A missing choice, a missing or unreadable
 * file, a failed decode or a null bitmap each end in showSkippedState, which hides the image and
 * answer and shows the skipped label. The Target is kept in imageLoadingCallback so that each new
 * bind can cancel the load started by the previous one before starting its own.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.VisibleForTesting

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.ImageChoiceStep
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File

class ImageChoiceStepViewHolder(itemView: View, clickHandler: ReviewStepAdapter.InternalClickDelegate?, isInForm: Boolean = false) : BaseReviewStepViewHolder(itemView, clickHandler, isInForm) {

    val title = itemView.findViewById<TextView>(R.id.imageChoiceStepQuestionTitle)
    val question = itemView.findViewById<TextView>(R.id.imageChoiceStepQuestionItself)
    val image = itemView.findViewById<ImageView>(R.id.imageChoiceImageStepQuestionAnswer)
    val answer = itemView.findViewById<TextView>(R.id.imageChoiceStepQuestionAnswer)
    val skipped = itemView.findViewById<TextView>(R.id.imageChoiceStepQuestionSkipped)
    /**
     * Target of the current Picasso load, held in a field so cancelInProgressImageLoading can
     * reach it; null when no load is pending.
     */
    var imageLoadingCallback: Target? = null
    /**
     * Image size in dp; getDimension turns it into pixels for both sides of the resize.
     */
    private val wantedDimension = 100.0f

    /**
     * Cancels the pending load, if any, and clears the field so a second call does nothing.
     */
    private fun cancelInProgressImageLoading() {
        imageLoadingCallback?.let {
            Picasso.with(itemView.context).cancelRequest(it)
            imageLoadingCallback = null
        }
    }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        // A recycled holder may still have a load running for an earlier row; cancelling it first
        // keeps that load's callback from overwriting this row's views.
        cancelInProgressImageLoading()

        // Answer text and image file name of the last choice matching the response
        val obtainResourceData: (String) -> Pair<String?, String?> = {
            var res = Pair<String?, String?>(null, null)
            (data.step as ImageChoiceStep).let {
                for (choice in it.imageChoices) {
                    if (choice.value == data.response as String?) {
                        res = Pair(choice.text, choice.facet.filename)
                    }
                }
            }
            res
        }

        val (answerData, filename) = obtainResourceData.invoke("")

        stepResultViewUtils.setTitle(title, data.step.text)
        stepResultViewUtils.setQuestion(question, data.step)

        // A null filename means no choice matched the response, so the row shows as skipped.
        filename?.let {

            // Need to get the step ID for the image final destination
            val stepId = (data.step as ImageChoiceStep).id.stringRepresentation()
            makeFileFrom(it, stepId).also { wantedFile ->
                if (wantedFile.exists() && wantedFile.canRead()) {
                    imageLoadingCallback = object : Target {

                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            showSkippedState()
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            setImageAndText(bitmap, answerData)
                        }

                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            // INVISIBLE rather than GONE keeps the image's layout space while it
                            // decodes.
                            image.visibility = View.INVISIBLE
                        }

                    }
                    // imageLoadingCallback must be assigned before this call, since fetchImageFrom
                    // passes that field to into().
                    fetchImageFrom(wantedFile)
                } else {
                    showSkippedState()
                }
            }


        } ?: run { showSkippedState() }

    }

    private fun getAxonGeneralOutputDirectory(stepId: String): String = AxonSessionInfo.getGeneralOutputDirectory(itemView.context, stepId)

    /**
     * Returns a [File] with the image for display based on [AxonSessionInfo.getGeneralOutputDirectory]
     *
     * @param fileName
     * @return image file [File]
     */
    @VisibleForTesting
    fun makeFileFrom(fileName: String, stepId: String): File {
        val parentDir = getAxonGeneralOutputDirectory(stepId)
        // For example, a parent of /out/step1 and a file name of a.png give /out/step1/a.png.
        return File(parentDir, fileName)
    }

    /**
     * Sets a [Bitmap] and a [String] for the answer
     *
     * @param bitmap
     * @param text
     */

    @VisibleForTesting
    fun setImageAndText(bitmap: Bitmap?, text: String?) {
        // A null bitmap is handled the same way as a failed load.
        if (bitmap != null) {
            image.setImageBitmap(bitmap)
            image.visibility = View.VISIBLE
            skipped.visibility = View.GONE
            this.answer.visibility = View.VISIBLE
            this.answer.text = text
        } else {
            showSkippedState()
        }
    }


    /**
     * This method will actually fetch the image from the [File]
     *
     * @param file
     */
    @VisibleForTesting
    fun fetchImageFrom(file: File): Any? {
        // resize with onlyScaleDown and centerInside shrinks a larger image to fit inside a square
        // of sizeToRequest pixels, keeping its aspect ratio, and leaves a smaller image at its own
        // size.
        val sizeToRequest = getDimension()
        return Picasso.with(this.itemView.context)
                .load(file)
                .resize(sizeToRequest, sizeToRequest)
                .onlyScaleDown()
                .centerInside()
                .into(imageLoadingCallback)
    }

    /**
     * This method gets the px value from a dp value
     * @return image measure in px
     */
    private fun getDimension(): Int {
        // At display density 2.0, 100 dp gives 200.0 px; toInt truncates any fractional pixels.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, wantedDimension, itemView.context.resources.displayMetrics).toInt()
    }

    private fun showSkippedState() {
        // Passes a null answer to stepResultViewUtils for the skipped label, and hides both image
        // and answer text so nothing from a previous bind stays visible.
        stepResultViewUtils.setAnswer(skipped, null)
        skipped.visibility = View.VISIBLE
        image.visibility = View.GONE
        answer.visibility = View.GONE
    }

}
