/*
 * Shows an image capture step's answer as a picture that Picasso loads from the file path stored
 * in the response. `bind` fills the title and the optional description, then starts an
 * asynchronous load. Its `Target` either shows the bitmap and the full-screen button or falls back
 * to the skipped state. `imageLoadingCallback` holds the one pending `Target`, and each new bind
 * or switch to the skipped state cancels it first, so a load started for an earlier item cannot
 * later write into this recycled row.
 */
package com.lorvirix.axon.ui.taskrunner.adapter.viewholder

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.VisibleForTesting
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.ui.taskrunner.adapter.ReviewStepAdapter
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target
import java.io.File

class ImageCaptureStepViewHolder(
    itemView: View,
    clickHandler: ReviewStepAdapter.InternalClickDelegate?
) : BaseReviewStepViewHolder(itemView, clickHandler) {

    private val title: TextView = itemView.findViewById(R.id.imageCaptureStepQuestionTitle)
    private val question: TextView = itemView.findViewById(R.id.imageCaptureStepQuestionItself)
    private val image: ImageView = itemView.findViewById(R.id.imageCaptureImageStepQuestionAnswer)
    private val skipped: TextView = itemView.findViewById(R.id.imageCaptureImageStepQuestionSkippedAnswer)
    private val fullScreenImage: ImageButton = itemView.findViewById(R.id.imageCaptureImageStepQuestionAnswerFullscreen)

    // Reference needed to avoid garbage collection
    private var imageLoadingCallback: Target? = null

    /**
     * Does nothing when no load is pending; otherwise it cancels the load with Picasso and drops
     * the reference.
     */
    private fun cancelInProgressImageLoading() {
        imageLoadingCallback?.let {
            Picasso.with(itemView.context).cancelRequest(it)
            imageLoadingCallback = null
        }
    }

    /**
     * Hides the image and the full-screen button, clears the bitmap and shows the skipped label.
     * This runs for a null response, a missing or unreadable file, a failed load and a null
     * bitmap.
     */
    private fun showSkippedState() {

        cancelInProgressImageLoading()

        image.visibility = GONE
        image.setImageBitmap(null)
        fullScreenImage.visibility = GONE

        skipped.visibility = VISIBLE
        stepResultViewUtils.setAnswer(skipped, null)
    }

    override fun bind(data: StepResponse<*>) {
        super.bind(data)

        cancelInProgressImageLoading()

        data.step.apply {

            stepResultViewUtils.setTitle(title, text)

            /** Should be, but okay if not, set the description/subtitle */
            if (!description.isNullOrBlank()) {
                this@ImageCaptureStepViewHolder.question.text = stepResultViewUtils.getHtmlCompat(description!!)
                this@ImageCaptureStepViewHolder.question.visibility = VISIBLE
            } else {
                this@ImageCaptureStepViewHolder.question.visibility = GONE
            }

            /** Now fetch, decode, and load the image */
            (data.response as String?)?.let { fullPath ->
                val imageFile = makeFileFrom(fullPath)

                // A missing or unreadable file goes straight to the skipped state without starting
                // a load.
                if (imageFile.exists() && imageFile.canRead()) {
                    // Keep a strong reference to avoid garbage collection
                    imageLoadingCallback = object : Target {
                        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                            // `INVISIBLE` rather than `GONE` keeps the image's layout space while
                            // the bitmap loads.
                            image.visibility = INVISIBLE
                        }

                        override fun onBitmapFailed(errorDrawable: Drawable?) {
                            showSkippedState()
                        }

                        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {
                            showImage(bitmap)
                        }
                    }

                    // The `Target` must be assigned before this call, because `fetchImageFrom`
                    // passes `imageLoadingCallback` to `into()`.
                    fetchImageFrom(imageFile)

                    fullScreenImage.setOnClickListener { clickHandler?.onFullScreenImageClick(this, fullPath) }

                } else {
                    showSkippedState()
                }

            } ?: showSkippedState()
        }
    }

    @VisibleForTesting
    fun fetchImageFrom(file: File): Any? =
        Picasso.with(itemView.context).run {
            // Clearing Picasso's cached copy of this file first means a new capture saved to the
            // same path shows instead of the old bitmap.
            invalidate(file)
            load(file).into(imageLoadingCallback)
        }

    @VisibleForTesting
    fun makeFileFrom(fullPath: String): File = File("", fullPath)

    @VisibleForTesting
    fun showImage(bitmap: Bitmap?) {
        if (bitmap != null) {

            skipped.visibility = GONE
            image.visibility = VISIBLE
            fullScreenImage.visibility = VISIBLE
            image.setImageBitmap(bitmap)

        } else {
            showSkippedState()
        }
    }
}
