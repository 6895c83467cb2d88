package com.lorvirix.axon.managers.taskrunner

import android.content.Context
import android.text.TextUtils

import com.lorvirix.axon.R
import com.lorvirix.axon.model.step.ConsentReviewStep
import com.lorvirix.axon.model.step.DocumentSectionStep
import com.lorvirix.axon.model.step.Step
import com.lorvirix.axon.model.task.ConsentTask
import com.lorvirix.axon.utils.LocalizationUtils

import java.text.DateFormat
import java.util.TimeZone

/**
 * Helper class for creating a pdf from the consent's Document Sections.
 *
 * @property [context] The Android app context. Used for getting string resources.
 * @property [localizationUtils] The [LocalizationUtils] instance used for localization.
 */
class ConsentHtmlController constructor(private val context: Context, private val localizationUtils:LocalizationUtils) {

    /**
     * Only initConsentHtmlContent assigns this, so the review step must be resolved before any
     * HTML is built.
     */
    private lateinit var consentReviewStep: ConsentReviewStep
    /**
     * Stays null until initConsentHtmlContent succeeds.
     */
    var consentHtmlContent: String? = null
        private set

    /**
     * Initialize consentHtmlContent field.
     * @param task  contains the list of steps that will be inside the consent forms
     * @param step containing all the step from a task only if the [Step] is of [DocumentSectionStep] type will be used to constructs the html that will be put on the pdf file
     */
    fun initConsentHtmlContent(task: ConsentTask, step: List<Step>) {
        // This must run before constructConsentReviewHtml, whose heading reads the review step. If
        // no ConsentReviewStep exists, it throws and consentHtmlContent keeps its previous value.
        consentReviewStep = getConsentReviewStep(step)
        consentHtmlContent = constructConsentReviewHtml(task, step)
    }

    /**
     * Creates the whole HTML content that will be displayed during the consent step.
     *
     * @param task  contains the list of steps that will be inside the consent forms
     * @param steps containing all the step from a task only if the [Step] is of [DocumentSectionStep] type will be used to constructs the html that will be put on the pdf file
     */
    private fun constructConsentReviewHtml(task: ConsentTask, steps: List<Step>): String {
        val htmlContent = StringBuilder()
        var htmlSectionText = "</br><div style=\"padding: 10px 10px 10px 10px;\" class='header'>"
        // The heading falls back to the step name only when text is null. An empty text is still
        // used.
        htmlSectionText += "<h1 style=\"text-align: center; font-family:sans-serif-light;\">" + (consentReviewStep.text
                ?: consentReviewStep.name) + "</h1>"
        htmlContent.append(htmlSectionText)
        // Task-level review HTML replaces the per-section HTML entirely, so the document sections
        // are then ignored.
        if (task.hasHtmlReviewContent()) {
            htmlContent.append(task.getHtmlReviewContent())
        } else {
            htmlSectionText = constructDocumentSectionsHtml(steps)
            htmlContent.append(htmlSectionText)
        }
        return htmlContent.toString()
    }

    /**
     * Returns the HTML section text from the provided list of [steps], if it contains [DocumentSectionStep].
     */
    private fun constructDocumentSectionsHtml(steps: List<Step>): String {
        val htmlContent = StringBuilder()
        for (step in steps) {
            if (step is DocumentSectionStep) {
                // Sections flagged for omission add neither a title nor a paragraph.
                if (step.shouldOmitFromDocument()) {
                    continue
                }
                // A null or blank formalTitle falls back to title. If title is also null, no h2 is
                // written.
                val title = if (! step.formalTitle.isNullOrBlank()) { step.formalTitle } else { step.title }
                title?.let{htmlContent.append("<h2 style=\"text-align: left; font-family:sans-serif-light;\">$title</h2>")}
                // Body precedence is htmlContent, then content, then text. Blank counts as missing
                // for the first two.
                val htmlSectionContent = if (!step.htmlContent.isNullOrBlank()) step.htmlContent else {if (!step.content.isNullOrBlank()) step.content  else step.text }
                htmlSectionContent?.let{htmlContent.append("<p style=\"text-align: left\">" + htmlSectionContent + "</p>")}
            }
        }
        htmlContent.append("</div></br>")
        // This applies only to section HTML, not the header or htmlReviewContent. For example,
        // "Step #2" becomes "Step %232".
        return htmlContent.toString().replace("#", "%23")
    }

    /**
     * @param steps Will return the ConsentReviewStep if found. If not, will throw an exception.
     */
    @Throws(NoSuchElementException::class)
    private fun getConsentReviewStep(steps: List<Step>): ConsentReviewStep {
        // Walking from the end means the last ConsentReviewStep wins when the list has several.
        val listIterator = steps.listIterator(steps.size)
        while (listIterator.hasPrevious()) {
            val element = listIterator.previous()
            if (element is ConsentReviewStep) return element
        }
        throw NoSuchElementException("List contains no element matching the predicate.")
    }

    /**
     * @param consentReviewResponse the response holding the printed name, signature and end date
     * @return the HTML content required to created the consent pdf file.
     */
    fun constructPdfContents(consentReviewResponse: ConsentReviewStepResponse): String {
        val pdfHtmlContent = StringBuffer()
        pdfHtmlContent.append("""<HTML><HEAD><LINK href="consent.css" type="text/css" rel="stylesheet"/>
                    <style type="text/css">
                    table { page-break-inside:avoid }
                    tr { page-break-inside:avoid}
                    </style></HEAD><body>""".trimIndent())
        // If initConsentHtmlContent was never called, StringBuffer appends the text "null" here.
        pdfHtmlContent.append(consentHtmlContent)
        val fName = consentReviewResponse.getFirstName()
        val lName = consentReviewResponse.getLastName()
        // Both names give "Doe, Jane". With one name it is used alone, and with neither there is
        // no name column.
        val printedName = if (fName != null && lName != null) "$lName, $fName" else (fName ?: lName)
        // Each array is one column of three cells: content, rule line, label.
        val signatures: MutableList<Array<String>> = ArrayList()
        val localizedConsentRole = localizationUtils.getLocalizedString(context, R.string.md_consent_role)

        printedName?.let {
            val localizedPrintedName = context.getString(R.string.md_consent_doc_line_printed_name, localizedConsentRole)
            // Only the printed name is HTML-encoded. The signature and date are inserted as they
            // are.
            val sign = ("<div class='sigbox'><div class='inbox'>%s</div></div>").format(TextUtils.htmlEncode(printedName))
            val line = "<hr align='left' width='100%' style='height:1px; border:none; color:#000; background-color:#000; margin-top: 5px; margin-bottom: 0px;'/>"
            signatures.add(arrayOf(sign, line, localizedPrintedName))
        }

        val signatureB64 = consentReviewResponse.getSignatureB64()
        signatureB64?.let {
            // The base64 string is embedded unchanged as a PNG data URI.
            val signature = "<img width='100%' alt='star' style='max-height:100px;max-width:200px;height:auto;width:auto;' src='data:image/png;base64,$signatureB64'/>"
            val localizedSignature = context.getString(R.string.md_consent_doc_line_signature, localizedConsentRole)
            val sign = "<div class='sigbox'><div class='inbox'>%s</div></div>".format(signature)
            val line = "<hr align='left' width='100%' style='height:1px; border:none; color:#000; background-color:#000; margin-top: 5px; margin-bottom: 0px;'/>"
            signatures.add(arrayOf(sign, line, localizedSignature))
        }

        // A date column is added only when a name or signature column exists and both endDate and
        // the preferred locale are non-null.
        if(signatures.isNotEmpty()) {
            val date = consentReviewResponse.endDate
            date?.let {
                val localizedDate = context.getString(R.string.md_consent_doc_line_date)
                localizationUtils.getPreferredLocale(context)?.let{
                    val dateFormat = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.LONG, localizationUtils.getLocaleFromString(it))
                    // The time is shown in UTC regardless of the device time zone.
                    dateFormat.timeZone = TimeZone.getTimeZone("UTC")
                    val signDate = "<div class='sigbox'><div class='inbox'>%s</div></div>".format(dateFormat.format(date))
                    val line = "<hr align='left' width='100%' style='height:1px; border:none; color:#000; background-color:#000; margin-top: 5px; margin-bottom: 0px;'/>"
                    signatures.add(arrayOf(signDate, line, localizedDate))
                }
            }

            // Every column has three cells, so there are always three rows: contents, lines,
            // labels. The table is the transposed column list.
            val rowCount = signatures[0].size
            pdfHtmlContent.append("<table width='100%'>")
            for (i in 0 until rowCount) {
                pdfHtmlContent.append("<tr>")
                for (j in 0 until signatures.size) {
                    pdfHtmlContent.append("<td style='vertical-align: bottom;width: 33%;padding-right: 10px;padding-left: 10px;'>")
                    pdfHtmlContent.append(signatures[j][i])
                    pdfHtmlContent.append("</td>")
                }
                pdfHtmlContent.append("</tr>")
            }
            pdfHtmlContent.append("</table>")
        }
        pdfHtmlContent.append("</body></HTML>")

        return pdfHtmlContent.toString()
    }
}
