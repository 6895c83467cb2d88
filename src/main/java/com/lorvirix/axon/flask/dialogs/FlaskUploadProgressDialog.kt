/*
 * Shows a non-cancelable upload progress dialog, branded with colors from the study configuration
 * held by StudyRepository. Its title is localized to the patient's preferred locale. Callers build
 * it through the companion dialog(). On first show, onCreate inflates the layout, tints the
 * spinner, colors the title and installs a rounded background, then sets the localized title.
 * onLocaleChanged refreshes the title after a locale switch, and onStop dismisses the dialog. When
 * the study configuration is null, every color step is skipped and the layout's own colors remain.
 */
package com.lorvirix.axon.flask.dialogs

import android.app.ProgressDialog
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.drawable.DrawableCompat
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.repositories.StudyRepository
import com.lorvirix.axon.flask.utils.AppUtils
import com.lorvirix.axon.flask.utils.appprefs.PatientAppPreferences
import com.lorvirix.axon.flask.utils.getLocalizedString
import org.koin.core.KoinComponent
import org.koin.core.inject

/**
 *
 * A custom upload progress dialogue with specific white labelling properties
 *
 */
class FlaskUploadProgressDialog constructor(context: Context) : ProgressDialog(context), KoinComponent {

    companion object {

        //Creates a new non-cancelable dialog
        fun dialog(context: Context): FlaskUploadProgressDialog {
            // also hands back the same instance after disabling cancel, so the back button cannot
            // dismiss an upload in progress.
            return FlaskUploadProgressDialog(context).also {
                it.setCancelable(false)

            }
        }
    }

    //Repository object to access study config attributes
    private val studyRepository: StudyRepository by inject()
    /**
     * Supplies preferredLocale for the title text.
     */
    private val preferences by inject<PatientAppPreferences>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set before any findViewById below, or the lookups return null.
        setContentView(R.layout.flask_upload_progress_dialog)
        // A transparent window lets only the rounded container shape show, not the default dialog
        // frame.
        window?.setBackgroundDrawableResource(android.R.color.transparent)

        // Before API 21, tint has to go through DrawableCompat; from 21 on a color filter is
        // applied directly.
        if (Build.VERSION.SDK_INT < 21) {
            // Tinting is necessary for pre-Lollipop
            val progressBar =
                findViewById<ProgressBar>(R.id.progressBar)

            // Wrapping makes setTint work on older APIs, and unwrap at the end puts the tinted
            // drawable back on the bar.
            val wrapDrawable: Drawable =
                DrawableCompat.wrap(progressBar.indeterminateDrawable)
            // Uses the contrast of the secondary color, because the spinner sits on the container
            // that is filled with the secondary color further down.
            studyRepository.studyConfiguration?.let {
                DrawableCompat.setTint(
                    wrapDrawable,
                    it.getContrastColor(it.getColorSecondary())
                )
            }
            progressBar.indeterminateDrawable = DrawableCompat.unwrap(wrapDrawable)
        } else {
            //Set activity indicator color dynamically at runtime
            val studyConfig = studyRepository.studyConfiguration
            if (studyConfig != null) {
                // SRC_IN keeps the drawable's shape and alpha but replaces its color.
                findViewById<ProgressBar>(R.id.progressBar).indeterminateDrawable.setColorFilter(
                    studyConfig.getContrastColor(
                        studyConfig.getColorSecondary()
                    ), PorterDuff.Mode.SRC_IN
                )
            }
        }

        //Set title font color
        val studyConfig = studyRepository.studyConfiguration
        if (studyConfig != null) {
            val titleTv = findViewById<TextView>(R.id.progressTitleTextView)
            // The title uses the contrast of the primary color rather than of the secondary
            // background.
            titleTv.setTextColor(studyConfig.getContrastColor(studyConfig.getColorPrimary()))
        }

        //Set corner radius of the progress container background
        val radius: Float = AppUtils.convertDpToPixel(8f, context)
        val shape = GradientDrawable()
        shape.shape = GradientDrawable.RECTANGLE
        // There are eight values, one x/y radius pair for each of the four corners, so all corners
        // round equally.
        shape.cornerRadii = floatArrayOf(
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius
        )

        //Set background color of shape
        val studyConfiguration = studyRepository.studyConfiguration
        studyConfiguration?.let {
            shape.setColor(it.getColorSecondary())
        }

        val progressContainer = findViewById<LinearLayout>(R.id.progressContainer)
        // This shape replaces the layout's background, so the container's look comes only from
        // this code.
        progressContainer.background = shape

        updateTextViewFromLocale()
    }

    private fun updateTextViewFromLocale() {
        // Nullable because onLocaleChanged may run before onCreate has set the layout; then
        // nothing is updated.
        val title: TextView? = findViewById(R.id.progressTitleTextView)
        if (title != null) {
            title.text = context.getLocalizedString(preferences.preferredLocale, R.string.progress_title_upload)
        }
    }

    /**
     * Lets the owner re-localize the title while the dialog is open, without recreating it.
     */
    fun onLocaleChanged() {
        updateTextViewFromLocale()
    }

    override fun onStop() {
        super.onStop()
        // Dismissing in onStop keeps the dialog from being restored when its window returns.
        dismiss()
    }
}
