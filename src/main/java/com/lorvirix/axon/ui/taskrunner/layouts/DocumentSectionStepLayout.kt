/*
 * Shows one document section step: a title, an optional summary, an image tinted with the theme's
 * secondary colour, and an optional link that opens the section's full text in
 * WebDocumentActivity. The host must call initialize first. It stores the step, response and
 * theme, binds the inflated child views, and then fills them through initViews. The image comes
 * from a custom file path if one loads, else from a drawable chosen by section type. The link
 * label comes from custom button text if set, else from a localized string chosen by section type.
 */
package com.lorvirix.axon.ui.taskrunner.layouts

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.drawable.DrawableCompat

import com.lorvirix.axon.R
import com.lorvirix.axon.managers.taskrunner.StepResponse
import com.lorvirix.axon.model.step.DocumentSectionStep
import com.lorvirix.axon.model.step.DocumentSectionType
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.ui.taskrunner.TaskTheme
import com.lorvirix.axon.ui.taskrunner.WebDocumentActivity
import com.lorvirix.axon.utils.LocalizationUtils

import org.koin.core.KoinComponent
import org.koin.core.inject

class DocumentSectionStepLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), StepLayout, KoinComponent {

    private val localizationUtils: LocalizationUtils by inject()

    lateinit var documentSectionTitle: TextView
    lateinit var documentSectionSummary: TextView
    lateinit var documentSectionMoreInfo: TextView
    lateinit var documentSectionImage: ImageView

    /**
     * Set only in initialize, so any method that reads it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var step: DocumentSectionStep
    var stepResponse: StepResponse<*>? = null
    lateinit var taskTheme: TaskTheme

    init {
        // The layout is inflated with attachToRoot true, so its views become children of this
        // layout and findViewById in initialize can reach them.
        LayoutInflater.from(context).inflate(R.layout.md_step_layout_document_section, this, true)
    }

    /**
     * Gives null for the overview type and for any type not listed, which leaves the image hidden
     * unless a custom image loads.
     */
    private fun getDefaultImage(): Drawable? {
        val imageId = when (step.sectionType) {
            DocumentSectionType.ConsentSectionTypeOverview -> null
            DocumentSectionType.ConsentSectionTypeDataGathering -> R.drawable.md_consent_section_data_gathering
            DocumentSectionType.ConsentSectionTypePrivacy -> R.drawable.md_consent_section_privacy
            DocumentSectionType.ConsentSectionTypeDataUse -> R.drawable.md_consent_section_data_use
            DocumentSectionType.ConsentSectionTypeTimeCommitment -> R.drawable.md_consent_section_time_commitment
            DocumentSectionType.ConsentSectionTypeSurveys -> R.drawable.md_consent_section_study_survey
            DocumentSectionType.ConsentSectionTypeTasks -> R.drawable.md_consent_section_study_tasks
            DocumentSectionType.ConsentSectionTypeWithdrawal -> R.drawable.md_consent_section_withdrawing
            else -> null
        }

        return imageId?.let { ResourcesCompat.getDrawable(resources, it, null) }
    }

    /**
     * Unlike the image lookup, every section type yields a string resource, because unlisted types
     * fall back to the generic more-info label.
     */
    private fun getDefaultMoreInfoString(): Int = when (step.sectionType) {
        DocumentSectionType.ConsentSectionTypeOverview -> R.string.md_consent_section_more_info_welcome
        DocumentSectionType.ConsentSectionTypeDataGathering -> R.string.md_consent_section_more_info_data_gathering
        DocumentSectionType.ConsentSectionTypePrivacy -> R.string.md_consent_section_more_info_privacy
        DocumentSectionType.ConsentSectionTypeDataUse -> R.string.md_consent_section_more_info_data_use
        DocumentSectionType.ConsentSectionTypeTimeCommitment -> R.string.md_consent_section_more_info_time_commitment
        DocumentSectionType.ConsentSectionTypeSurveys -> R.string.md_consent_section_more_info_study_survey
        DocumentSectionType.ConsentSectionTypeTasks -> R.string.md_consent_section_more_info_study_tasks
        DocumentSectionType.ConsentSectionTypeWithdrawal -> R.string.md_consent_section_more_info_withdrawing
        else -> R.string.md_consent_section_more_info
    }

    private fun initViews() {
        documentSectionTitle.text = step.title

        // A null or blank summary sets the view to GONE, so it takes no space in the layout
        // instead of leaving an empty gap.
        if (!step.summary.isNullOrBlank()) {
            documentSectionSummary.text = step.summary
        } else {
            documentSectionSummary.visibility = View.GONE
        }

        val stepIdentifier = step.id
        val imagePath: String? = step.getCustomImagePath(context, stepIdentifier.stringRepresentation())
        // createFromPath gives null when the file cannot be decoded, so a missing or unreadable
        // custom image falls through to the default drawable below.
        var image: Drawable? = imagePath?.let { Drawable.createFromPath(it) }

        if (image == null) {
            image = getDefaultImage()
        }

        if (image != null) {
            // The drawable is wrapped through DrawableCompat so the tint can be applied across API
            // levels.
            val wrapped = DrawableCompat.wrap(image)
            DrawableCompat.setTint(wrapped, taskTheme.colorSecondary)

            documentSectionImage.setImageDrawable(wrapped)
            documentSectionImage.visibility = View.VISIBLE
        } else {
            documentSectionImage.visibility = View.GONE
        }

        // The link stays visible if any one content source exists, so a URL alone is enough even
        // when both text fields are blank.
        if (step.contentURL == null && step.content.isNullOrBlank() && step.htmlContent.isNullOrBlank()) {
            documentSectionMoreInfo.visibility = View.GONE
        } else {
            if (!step.customLearnMoreButtonText.isNullOrBlank()) {
                documentSectionMoreInfo.text = step.customLearnMoreButtonText
            } else {
                documentSectionMoreInfo.text = localizationUtils.getLocalizedString(context, getDefaultMoreInfoString())
            }

            // The listener is attached only on this branch, so a hidden link never has a click
            // handler.
            documentSectionMoreInfo.setOnClickListener {
                onMoreInfoClick()
            }
        }

    }

    private fun onMoreInfoClick() {
        val heading = localizationUtils.getLocalizedString(context, R.string.md_consent_section_more_info)

        val contentURL = step.contentURL

        // A URL takes priority over inline content, and the extra true argument is passed only in
        // the URL case.
        val intent = if (contentURL != null) {
            WebDocumentActivity.newIntentForContent(context, step.title, contentURL, true)
        } else {
            var htmlContent = step.htmlContent
            // The visibility check in initViews guarantees that at least one text field is
            // non-blank here, so plain content is used only when the HTML field is blank.
            if (htmlContent.isNullOrBlank()) {
                htmlContent = step.content
            }

            WebDocumentActivity.newIntentForContent(context, step.title, htmlContent)
        }

        // The theme colours are added to the intent before it starts, so the document screen uses
        // the task's primary colours.
        WebDocumentActivity.addThemeColors(intent, taskTheme.colorPrimary, taskTheme.colorPrimaryDark)

        context.startActivity(intent)
    }

    // region StepLayout

    override fun initialize(step: Step, stepResponse: StepResponse<*>?, taskTheme: TaskTheme, showHeader: Boolean) {
        // The cast throws ClassCastException if the host passes any other Step subtype.
        this.step = step as DocumentSectionStep
        this.taskTheme = taskTheme
        this.stepResponse = stepResponse

        // The views are looked up here, and this must happen before initViews, which writes to all
        // four of them.
        documentSectionTitle = findViewById(R.id.documentSectionTitle)
        documentSectionSummary = findViewById(R.id.documentSectionSummary)
        documentSectionMoreInfo = findViewById(R.id.documentSectionMoreInfo)
        documentSectionImage = findViewById(R.id.documentSectionImage)

        initViews()
    }

    /**
     * No callback is kept, so this layout never reports a result back to the host.
     */
    override fun setStepCallback(stepCallback: StepCallback) {
        // no-op
    }


    // endregion
}
