/*
 * Shows one resource chosen in the shared ResourcesViewModel, either as plain text or in a
 * WebView. onViewCreated first shows a progress dialog and sets the toolbar as the action bar,
 * then observes the view model, and each observed stream picks one display path. Web paths load a
 * URL, HTML with a local assets base URL, or HTML under a twitter.com base, and leave dismissing
 * the dialog to the WebViewClient's finish or error callbacks. The text path dismisses the dialog
 * at once.
 */
package com.lorvirix.axon.flask.ui.resources

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.navigator
import com.lorvirix.axon.flask.dialogs.FullscreenProgressDialog
import com.lorvirix.axon.flask.utils.observe
import org.koin.androidx.viewmodel.ext.android.sharedViewModel

class ResourceViewerFragment : Fragment(R.layout.fragment_resource_viewer) {

    /**
     * Koin scopes this to the activity, so the resource picked on an earlier screen is visible
     * here.
     */
    private val viewModel: ResourcesViewModel by sharedViewModel()

    private lateinit var toolbar: Toolbar
    private lateinit var webView: WebView
    private lateinit var textContent: TextView

    /**
     * Lazy, so requireContext runs only once the fragment is attached, and the same dialog
     * instance is both shown and dismissed.
     */
    private val fullscreenProgress by lazy { FullscreenProgressDialog.dialog(requireContext()) }

    private fun createHtmlResource(content: String) {
        webView.isVisible = true
        setWebViewSettings()
        webView.webViewClient = getWebViewClient()
        // The base URL is built from a string template and the view model's assets directory, so
        // relative links in the HTML resolve against local files.
        val baseUrl = getString(R.string.local_files_base_page_url, viewModel.getAssetsDirectory())
        webView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null)
    }

    private fun createTextResource(content: String) {
        requireView().findViewById<ScrollView>(R.id.contentContainer).isVisible = true
        webView.isGone = true
        textContent.text = content
        // Text needs no page load and fires no WebViewClient callback, so the dialog is dismissed
        // here.
        dismissProgressDialog()
    }

    private fun createTwitterVideoResource(html: String) {
        webView.isVisible = true
        setWebViewSettings()
        webView.webViewClient = getWebViewClient()
        // The twitter.com base URL gives the loaded markup that origin.
        webView.loadDataWithBaseURL("https://twitter.com", html, "text/html", "UTF-8", null);
    }

    private fun createWebResource(url: String) {
        webView.isVisible = true
        setWebViewSettings()
        webView.webViewClient = getWebViewClient()
        webView.loadUrl(url)
    }

    private fun dismissProgressDialog() {
        fullscreenProgress.dismiss()
    }

    private fun getWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                dismissProgressDialog()
            }

            /**
             * After the toast, a failed load leaves this fragment for the previous screen.
             */
            override fun onReceivedError(view: WebView, errorCode: Int, description: String, failingUrl: String) {
                dismissProgressDialog()
                Toast.makeText(requireContext(), resources.getString(R.string.resource_web_link_receive_error), Toast.LENGTH_SHORT).show()
                navigator.goBack()
            }

            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                // Returning false lets this WebView load each link the user follows instead of
                // handing it to another app.
                return false
            }
        }
    }

    private fun setTitle(title: String) {
        requireView().findViewById<TextView>(R.id.resourceTitle).text = title
    }

    private fun setWebViewSettings() {
        webView.settings.apply {
            builtInZoomControls = false
            setSupportZoom(false)
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.ON
            javaScriptCanOpenWindowsAutomatically = true
            // File access is on for the local assets base, while pages loaded from file URLs may
            // not read other files or other origins.
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
        }
    }

    private fun showProgressDialog(message: String, isCancellable: Boolean = true) {
        fullscreenProgress.createDetailOnly(message, isCancellable)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dialog is shown before any observer runs, so every display path starts with it up.
        showProgressDialog(resources.getString(R.string.resource_loading))

        toolbar = view.findViewById(com.lorvirix.novonordisk.ex6018_4758.R.id.toolbar)
        webView = view.findViewById(R.id.webview)
        // Transparent, so the layout background shows behind the page.
        webView.setBackgroundColor(Color.TRANSPARENT)
        textContent = view.findViewById(R.id.textContent)

        (activity as AppCompatActivity).apply {
            setSupportActionBar(toolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setDisplayShowTitleEnabled(false)
        }

        observe(viewModel.resourceTitle, ::setTitle)
        observe(viewModel.webResourceType, ::createWebResource)
        observe(viewModel.twitterResourceType, ::createTwitterVideoResource)
        observe(viewModel.htmlResourceType, ::createHtmlResource)
        observe(viewModel.textResourceType, ::createTextResource)
    }

}
