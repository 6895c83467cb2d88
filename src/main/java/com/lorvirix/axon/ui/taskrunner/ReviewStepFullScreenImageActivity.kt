/*
 * Started only through getCallingIntent, which passes a step id and an image path. It decodes the
 * image from a local file and then waits for one of two buttons. The step id is never read or
 * changed here. It returns to the caller in the result only when edit is tapped.
 */
package com.lorvirix.axon.ui.taskrunner

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import com.lorvirix.axon.R
import com.lorvirix.axon.ui.taskrunner.fragments.ReviewStepFragment

/**
 * Shows the image a review row was tapped on, full screen. "Edit" hands the step id back to the
 * review step with [ReviewStepFragment.RESULT_FULL_SCREEN_EDIT]; "close" just finishes.
 */
class ReviewStepFullScreenImageActivity : AppCompatActivity() {

    /**
     * These keys are private, so getCallingIntent is the only way to fill the extras that onCreate
     * reads.
     */
    companion object {
        private const val EXTRA_STEP_ID = "ReviewStepFullScreenImageActivity.ExtraStepId"
        private const val EXTRA_IMAGE_URL = "ReviewStepFullScreenImageActivity.ExtraImageUrl"

        /**
         * imageUrl is treated as a file path for BitmapFactory.decodeFile, not as something
         * fetched over the network.
         */
        fun getCallingIntent(context: Context, stepId: String, imageUrl: String): Intent =
            Intent(context, ReviewStepFullScreenImageActivity::class.java).apply {
                putExtra(EXTRA_STEP_ID, stepId)
                putExtra(EXTRA_IMAGE_URL, imageUrl)
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.md_activity_review_step_full_screen_image)

        // The id is null when the activity starts without the extra, and edit then returns that
        // null.
        val stepId = intent.getStringExtra(EXTRA_STEP_ID)
        // With no path the ImageView stays empty. decodeFile returns null for a file it cannot
        // read or decode, which leaves the view blank as well.
        intent.getStringExtra(EXTRA_IMAGE_URL)?.let {
            findViewById<ImageView>(R.id.fullScreenImage).setImageBitmap(BitmapFactory.decodeFile(it))
        }

        findViewById<android.view.View>(R.id.fullScreenImageEdit).setOnClickListener {
            // The result is set before finish() so that the calling review step receives it.
            setResult(
                ReviewStepFragment.RESULT_FULL_SCREEN_EDIT,
                Intent().putExtra(ReviewStepFragment.EXTRA_FULL_SCREEN_STEP_ID, stepId)
            )
            finish()
        }
        // Close sets no result, so the caller gets the default cancelled result.
        findViewById<android.view.View>(R.id.fullScreenImageClose).setOnClickListener { finish() }
    }
}
