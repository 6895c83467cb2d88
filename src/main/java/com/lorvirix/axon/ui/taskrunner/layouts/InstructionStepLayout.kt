package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.text.HtmlCompat

import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.R
import com.lorvirix.axon.cs.CSLayoutStep
import com.lorvirix.axon.cs.CSTaskHelper
import com.lorvirix.axon.cs.TreatmentRecord
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.InstructionStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.utils.createLocalizedDateTimeFormat
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId

import java.io.File

class InstructionStepLayout: ConstraintLayout, CSLayoutStep, StepLayout {

    lateinit var step: InstructionStep

    lateinit var stepTitle: TextView
    lateinit var stepDescription: TextView

    lateinit var stepImage: ImageView
    lateinit var stepLoader: ProgressBar
    lateinit var dosageContainer: LinearLayout
    lateinit var imageLoadingTarget: Target
    lateinit var taskTheme: TaskTheme
    override var csTaskHelper: CSTaskHelper? = null

    constructor(context: Context) : this(context, null)
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_instruction, this, true)
    }

    private fun initViews(step: InstructionStep) {
        step.text?.let { text ->
            if (text.isNotBlank()) {
                stepTitle.visibility = View.VISIBLE
                stepTitle.text = HtmlCompat.fromHtml(text, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
        step.description?.let { description ->
            if (description.isNotBlank()) {
                stepDescription.visibility = View.VISIBLE
                stepDescription.text = HtmlCompat.fromHtml(description, HtmlCompat.FROM_HTML_MODE_COMPACT)
            }
        }
        insertRecentTreatments()

        stepLoader.indeterminateDrawable.setColorFilter(
            taskTheme.principalTextColor, PorterDuff.Mode.SRC_IN)
        step.file?.let { imageFile ->
            val dir = AxonSessionInfo.getGeneralOutputDirectory(context,
                step.id.stringRepresentation())
            val file = File(dir, imageFile.filename)
            if (file.exists() && file.canRead()) {
                imageLoadingTarget = object : Target {
                    override fun onBitmapLoaded(bitmap: Bitmap, from: Picasso.LoadedFrom) {
                        stepLoader.visibility = View.GONE
                        stepImage.setImageBitmap(bitmap)
                    }

                    override fun onBitmapFailed(errorDrawable: Drawable) {
                        stepLoader.visibility = View.GONE
                    }

                    override fun onPrepareLoad(placeHolderDrawable: Drawable?) {
                        stepLoader.visibility = View.VISIBLE
                    }
                }
                Picasso.with(context).load(file).into(imageLoadingTarget)
            }
        }
    }

    private fun insertRecentTreatments() {
        val formatter = context.createLocalizedDateTimeFormat()


        fun List<TreatmentRecord>.formatRecent(): List<String> =
            map { log ->
                val timestamp = LocalDateTime.ofInstant(Instant.parse(log.timestamp), ZoneId.systemDefault())
                    .format(formatter)
                context.getString(R.string.cs_treatment_record, timestamp, log.location)
            }

        val recentTreatments: List<String>? =
            when(step.customType) {
                "medication_diary_recent_treatment" ->
                    csTaskHelper!!.patientData.treatmentList
                        .sortedByDescending { Instant.parse(it.timestamp) }
                        .formatRecent()
                else -> null
            }
        recentTreatments?.let {
            dosageContainer.visibility = View.VISIBLE
            if (recentTreatments.isNotEmpty()) {
                recentTreatments.forEach { message ->
                    val v = LayoutInflater.from(context)
                        .inflate(R.layout.item_dosage_date, dosageContainer, false)
                    val textView = v.findViewById<TextView>(R.id.textView)
                    textView.text = message
                    dosageContainer.addView(v)
                }
            } else {
                val message = when(step.customType) {
                    "medication_diary_recent_treatment" -> context.getString(R.string.cs_treatment_diary_empty)
                    else -> ""
                }
                val v = LayoutInflater.from(context)
                    .inflate(R.layout.item_dosage_date, dosageContainer, false)
                val textView = v.findViewById<TextView>(R.id.textView)
                textView.text = message
                dosageContainer.addView(v)
            }
        }
    }

    override fun setStepCallback(stepCallback: StepCallback) {
        // Do nothing
    }

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        this.step = step as InstructionStep
        this.taskTheme = taskTheme

        stepTitle = findViewById(R.id.stepTitle)
        stepDescription = findViewById(R.id.stepDescription)
        stepImage = findViewById(R.id.instruction_image)
        stepLoader = findViewById(R.id.md_loader)
        dosageContainer = findViewById(R.id.dosage_container)

        initViews(this.step)
    }
}
