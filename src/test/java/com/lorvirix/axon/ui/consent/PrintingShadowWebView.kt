/*
 * Replaces two WebView behaviours for the consent test. loadDataWithBaseURL fires the client's
 * successful-load callbacks and then records the HTML, and createPrintDocumentAdapter hands back a
 * PagePrintAdapter built from the last HTML that was loaded. The print framework calls onLayout,
 * which stores the attributes, and then onWrite, which reads them for the page size, so onWrite
 * needs onLayout to have run first. onWrite reduces the HTML to printable text, and pdf assembles
 * a one-page PDF by hand, with a cross-reference table whose offsets match the bytes it writes.
 */
package com.lorvirix.axon.ui.consent

import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView
import java.io.FileOutputStream

/**
 * Test-only shadow: the part of WebView the host's renderer gives. Loaded HTML finishes loading
 * (the client's page callbacks run), and createPrintDocumentAdapter returns an adapter that lays
 * the loaded page out on one page and writes it as a PDF. Robolectric 4.18.1 has no PdfDocument
 * natives, so the PDF bytes (the page's text in Helvetica, page size from the print attributes)
 * are written here.
 */
@Implements(WebView::class)
class PrintingShadowWebView : ShadowWebView() {

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        // The callbacks run before the superclass records this load, so code inside them still
        // sees the previous lastLoadDataWithBaseURL.
        performSuccessfulPageLoadClientCallbacks()
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
    }

    @Implementation
    fun createPrintDocumentAdapter(documentName: String): PrintDocumentAdapter =
        PagePrintAdapter(documentName, lastLoadDataWithBaseURL?.data.orEmpty())

    private class PagePrintAdapter(val name: String, val html: String) : PrintDocumentAdapter() {
        // Set by onLayout and read by onWrite.
        private var attributes: PrintAttributes? = null

        override fun onLayout(oldAttributes: PrintAttributes?, newAttributes: PrintAttributes, cancellationSignal: CancellationSignal?,
                              callback: LayoutResultCallback, extras: Bundle?) {
            attributes = newAttributes
            // The adapter always reports a single page. The second argument tells the framework
            // that the layout changed whenever the attributes differ from the last ones, for
            // example true on a first call where oldAttributes is null.
            callback.onLayoutFinished(PrintDocumentInfo.Builder(name).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(1).build(), oldAttributes != newAttributes)
        }

        override fun onWrite(pages: Array<out PageRange>, destination: ParcelFileDescriptor, cancellationSignal: CancellationSignal?,
                             callback: WriteResultCallback) {
            val size = attributes!!.mediaSize!!
            // The steps drop the head block, turn every tag into a space, collapse runs of
            // whitespace and keep only printable ASCII, so <p>All about the study</p> becomes "All
            // about the study". Backslashes are escaped before the parentheses so that the escapes
            // added for the parentheses are not doubled.
            val text = html.replace(Regex("(?is)<head.*?</head>"), " ").replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
                .filter { it in ' '..'~' }.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
            // The destination stays open: it belongs to the caller, as with the print framework.
            FileOutputStream(destination.fileDescriptor).write(pdf(size.widthMils * 72 / 1000, size.heightMils * 72 / 1000, text))
            callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
        }

        private fun pdf(width: Int, height: Int, text: String): ByteArray {
            // The text is in 12-point F1 and starts 40 points from the left and 60 below the top,
            // because PDF y counts up from the bottom of the page.
            val content = "BT /F1 12 Tf 40 ${height - 60} Td ($text) Tj ET"
            val objects = listOf(
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 $width $height] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length ${content.length} >>\nstream\n$content\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>")
            val out = StringBuilder("%PDF-1.4\n")
            // Each object's offset is the builder's length just before its text is appended, so
            // the first object sits at 9, right after the 9-character header.
            val offsets = objects.mapIndexed { i, body -> out.length.also { out.append("${i + 1} 0 obj\n$body\nendobj\n") } }
            val xref = out.length
            // Entry 0 is the head of the free list, so the table has objects.size + 1 = 6 entries,
            // and each entry here is exactly 20 bytes, as the format requires.
            out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
            offsets.forEach { out.append(String.format("%010d 00000 n \n", it)) }
            // startxref points at the offset where the xref keyword begins, and Root names object
            // 1, the catalog.
            out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
            return out.toString().toByteArray(Charsets.US_ASCII)
        }
    }
}
