package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.CompletionStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.cortex.model.contextobjects.Facet
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.io.File

class CompletionStepLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0)
    : ConstraintLayout(context, attrs, defStyleAttr), StepLayout {

    /**
     * Set only by initialize; every method below reads it, so none of them may run before
     * initialize.
     */
    private lateinit var step: CompletionStep

    private lateinit var stepTitle: TextView
    private lateinit var stepDescription: TextView
    private lateinit var stepImageBackground: ImageView
    private lateinit var stepLoader: ProgressBar
    private lateinit var stepImageForeground: ImageView

    /**
     * Held in a field because Picasso keeps only a weak reference to a Target, and a Target held
     * only by a local could be garbage-collected before its callbacks run.
     */
    private var imageLoadingTarget: Target? = null

    init {
        // Attaches the inflated views to this layout, so the findViewById calls in initViews
        // resolve against them.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_completion, this, true)
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        // no-op
    }

    private fun initViews() {
        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepImageBackground = findViewById(R.id.checkmarkBackground)
        stepLoader = findViewById(R.id.md_loader)
        stepImageForeground = findViewById(R.id.checkmarkSuccess)

        // A null or blank title leaves the title view exactly as it was inflated; the same holds
        // for the description below.
        step.text?.apply {
            if (!isBlank()) {
                stepTitle.visibility = View.VISIBLE
                stepTitle.text = HtmlCompat.fromHtml(step.text, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }

        step.description?.apply {
            if (!isBlank()) {
                stepDescription.visibility = View.VISIBLE
                stepDescription.text = HtmlCompat.fromHtml(step.description, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
    }

    /**
     * Used when the step neither hides the image nor names an image file.
     */
    private fun loadDefaultImage() {
        stepImageForeground.visibility = View.VISIBLE

        // Starts the animation of the drawable that the foreground view carries from the layout
        // resource.
        with(stepImageForeground.drawable as Animatable) { start() }
    }

    private fun loadImageFromBackend(imageFacet: Facet) {
        val outputDirectoryPath = AxonSessionInfo.getGeneralOutputDirectory(context, step.id.stringRepresentation())
        val imageFile = File(outputDirectoryPath, imageFacet.filename)
        // If the file is missing or unreadable, nothing is loaded: the background image stays
        // hidden and the loader is not touched.
        if (imageFile.exists() && imageFile.canRead()) {
            // The callbacks switch the loader on while loading and hide it on success or failure;
            // only success reveals the background view with the bitmap.
            imageLoadingTarget = object : Target {
                override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                    stepLoader.visibility = View.GONE
                    stepImageBackground.visibility = View.VISIBLE
                    stepImageBackground.setImageBitmap(bitmap)
                }

                override fun onBitmapFailed(errorDrawable: Drawable?) {
                    stepLoader.visibility = View.GONE
                }

                override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                    stepLoader.visibility = View.VISIBLE
                }
            }

            Picasso.with(context).load(imageFile).into(imageLoadingTarget)
        }
    }

    /**
     * The branch order sets priority: noCompletionImage wins even when an image file is set, and
     * the default checkmark shows only when neither applies.
     */
    private fun updateCompletionImage() {
        when {
            step.noCompletionImage -> stepImageBackground.visibility = View.GONE
            step.stepImageFile != null -> {
                // Kept hidden until the bitmap arrives in onBitmapLoaded.
                stepImageBackground.visibility = View.GONE
                loadImageFromBackend(step.stepImageFile!!)
            }
            else -> loadDefaultImage()
        }
    }

    /**
     * Requires a CompletionStep, or the cast throws; stepResponse, taskTheme and showHeader are
     * not used. initViews must run before updateCompletionImage because the latter reads the view
     * fields it assigns.
     */
    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        this.step = step as CompletionStep
        initViews()
        updateCompletionImage()
    }
}
