/*
 * Turns an HTML consent document into a PDF file by loading it into an off-screen WebView and
 * printing that view to disk. Control passes through callbacks: printPdfFile loads the page, the
 * page-finished hook starts a print job, the layout callback starts the write, and the write
 * callback runs onPdfReady. The only shared state is the held WebView, which each call replaces.
 */
package com.lorvirix.axon.ui.taskrunner

import android.content.Context
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PdfLayoutResultCallback
import android.print.PdfWriteResultCallback
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import com.lorvirix.axon.AxonSessionInfo
import com.lorvirix.axon.utils.AxonUtils2
import java.io.File
import java.io.IOException

class ConsentPdfFilePrinter(val sessionInfo: AxonSessionInfo, private val axonUtils: AxonUtils2) {

    companion object {
        private val TAG = ConsentPdfFilePrinter::class.java.simpleName
    }

    // Held until printing is done, so the page load and print callbacks still come.
    private var webView: WebView? = null

    /**
     * The HTML is loaded with a file base URL pointing at generalOutputDirectory, so relative
     * resource paths in the markup resolve against that directory. onPdfReady is only invoked from
     * the write callback, after the whole chain has run.
     */
    fun printPdfFile(context: Context, taskId: String, html: String?, onPdfReady: () -> Unit) {
        val webView = WebView(context).also { this.webView = it }
        webView.webViewClient = object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                return false
            }

            // Printing starts only here, once the page has loaded, so layout works on the rendered
            // content rather than an empty view.
            override fun onPageFinished(view: WebView, url: String) {
                createWebPrintJob(context, view, taskId, onPdfReady)
            }
        }

        webView.loadDataWithBaseURL(
            "file://" + sessionInfo.generalOutputDirectory + "/",
            html,
            "text/html",
            "utf-8",
            null
        )
    }

    private fun createWebPrintJob(
        context: Context,
        view: WebView,
        taskId: String,
        onPdfReady: () -> Unit
    ) {
        // The job is fixed at A4 size, 600 by 600 resolution and no margins, whatever the page
        // content is.
        val attributes = PrintAttributes.Builder()
            .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
            .setResolution(PrintAttributes.Resolution("pdf", "pdf", 600, 600))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build()
        val printAdapter = view.createPrintDocumentAdapter("JobDocument")
        // Old attributes, cancellation signal and extras are all passed as null; the callback
        // given here continues the chain by writing the pages.
        printAdapter.onLayout(
            null, attributes, null,
            getPdfLayoutResultCallback(
                context, taskId, printAdapter, onPdfReady
            ), null
        )
    }

    /**
     * Creates any missing parent directories, creates the file if absent, then opens it
     * read-write. If creating or opening throws, the error is logged and null is returned.
     */
    private fun getOutputFile(filePath: String): ParcelFileDescriptor? {
        val file = File(filePath)
        file.parentFile?.let {
            if (!it.exists()) {
                file.parentFile?.mkdirs()
            }
        }

        var parcelFileDescriptor: ParcelFileDescriptor? = null

        try {
            file.createNewFile()
            parcelFileDescriptor =
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)

        } catch (e: IOException) {
            Log.e(TAG, "Failed to create Consent PDF file", e)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open ParcelFileDescriptor", e)
        }

        return parcelFileDescriptor
    }

    private fun getPdfLayoutResultCallback(
        context: Context,
        taskId: String,
        printAdapter: PrintDocumentAdapter,
        onPdfReady: () -> Unit
    ) =
        object : PdfLayoutResultCallback() {
            override fun onLayoutFinished(info: PrintDocumentInfo, changed: Boolean) {
                // The output path is looked up from the task id at write time, and every page is
                // requested.
                printAdapter.onWrite(
                    arrayOf(PageRange.ALL_PAGES), getOutputFile(axonUtils.getConsentPDFPath(context, taskId)),
                    CancellationSignal(),
                    getPdfWriteResultCallback(onPdfReady)
                )
            }
        }

    private fun getPdfWriteResultCallback(onPdfReady: () -> Unit) =
        object : PdfWriteResultCallback() {
            // onPdfReady runs after the base handler, once all requested pages are written.
            override fun onWriteFinished(pages: Array<PageRange>) {
                super.onWriteFinished(pages)
                onPdfReady()
            }
        }
}
