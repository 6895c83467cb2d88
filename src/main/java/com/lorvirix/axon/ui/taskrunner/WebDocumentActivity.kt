/*
 * Callers build the intent with one of the two newIntentForContent overloads and can add colours
 * with addThemeColors. onCreate reads the same extras back. A URL takes precedence over content:
 * the content is loaded only when there is no URL extra. Each colour is applied only when its
 * extra is present, so otherwise the layout's defaults stand.
 */
package com.lorvirix.axon.ui.taskrunner

import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.lorvirix.axon.R
import java.net.URL

/**
 * Shows a document under a toolbar: a web page by URL, or HTML content, in the theme's colours.
 */
class WebDocumentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.md_activity_web_document)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.title = intent.getStringExtra(EXTRA_TITLE)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // hasExtra is checked because getIntExtra falls back to 0, which as a colour int is fully
        // transparent.
        if (intent.hasExtra(EXTRA_COLOR_PRIMARY)) {
            toolbar.background = ColorDrawable(intent.getIntExtra(EXTRA_COLOR_PRIMARY, 0))
        }
        if (intent.hasExtra(EXTRA_COLOR_PRIMARY_DARK)) {
            window.statusBarColor = intent.getIntExtra(EXTRA_COLOR_PRIMARY_DARK, 0)
        }

        val webView = findViewById<WebView>(R.id.webDocumentWebView)
        // JavaScript stays off unless the caller enabled it. The content overload never sets this
        // extra, so HTML content always runs without JavaScript.
        webView.settings.javaScriptEnabled = intent.getBooleanExtra(EXTRA_JAVASCRIPT_ENABLED, false)
        val url = intent.getStringExtra(EXTRA_URL)
        if (url != null) {
            webView.loadUrl(url)
        } else {
            // There is no base URL. Missing content is replaced by an empty string, which shows a
            // blank page.
            webView.loadDataWithBaseURL(null, intent.getStringExtra(EXTRA_CONTENT) ?: "", "text/html", "utf-8", null)
        }
    }

    /**
     * The up arrow closes the activity instead of navigating to a parent activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    companion object {
        const val EXTRA_TITLE = "web_document_title"
        const val EXTRA_URL = "web_document_url"
        const val EXTRA_CONTENT = "web_document_content"
        const val EXTRA_JAVASCRIPT_ENABLED = "web_document_javascript_enabled"
        const val EXTRA_COLOR_PRIMARY = "web_document_color_primary"
        const val EXTRA_COLOR_PRIMARY_DARK = "web_document_color_primary_dark"

        /**
         * The URL is stored as its string form, which is what onCreate reads back as EXTRA_URL.
         */
        fun newIntentForContent(context: Context, title: String?, url: URL, javaScriptEnabled: Boolean): Intent =
            Intent(context, WebDocumentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url.toString())
                .putExtra(EXTRA_JAVASCRIPT_ENABLED, javaScriptEnabled)

        fun newIntentForContent(context: Context, title: String?, content: String?): Intent =
            Intent(context, WebDocumentActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_CONTENT, content)

        /**
         * Changes the given intent in place. It must be called before that intent is started, and
         * it always sets both colours together.
         */
        fun addThemeColors(intent: Intent, colorPrimary: Int, colorPrimaryDark: Int) {
            intent.putExtra(EXTRA_COLOR_PRIMARY, colorPrimary)
            intent.putExtra(EXTRA_COLOR_PRIMARY_DARK, colorPrimaryDark)
        }
    }
}
