/*
 * Displays one study information page, using its arguments to choose between a web view and a
 * plain title-and-text layout. newInstance packs the id, title, content, HTML flag and link into
 * the arguments, and onViewCreated reads them back to pick a mode. HTML with the Twitter widget
 * script loads against the Twitter base URL with a progress bar. Other HTML loads against a local
 * assets base URL, a link alone is loaded as a URL, and non-HTML without a link fills the text
 * views. The web view client hides the progress bar when loading ends or fails, and it uses
 * initialUrl and initialUrlLoaded to keep the first page in the web view while sending later
 * navigations to an outside app.
 */
package com.lorvirix.axon.flask.ui.welcome

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.utils.FileUtils
import kotlin.LazyThreadSafetyMode
import org.koin.android.ext.android.getKoin

class WelcomeInfoFragment : Fragment() {

    /**
     * The first URL the web view was allowed to load; once initialUrlLoaded is true, only this
     * exact URL may load inside the web view.
     */
    var initialUrl: String? = null
    /**
     * Stays false until the first navigation passes through shouldOverrideUrlLoading; local HTML
     * sets it up front, so every link in it opens outside.
     */
    var initialUrlLoaded: Boolean = false
    private val fileUtils by lazy(mode = LazyThreadSafetyMode.NONE) { getKoin().get<FileUtils>() }
    /**
     * Looked up through view?, so hiding the bar does nothing instead of throwing when the
     * fragment has no view.
     */
    private val progressBar: ProgressBar? get() = view?.findViewById(R.id.progressBar)
    /**
     * These getters repeat findViewById on every access and throw through requireView when there
     * is no view.
     */
    private val resourceWebView: WebView get() = requireView().findViewById(R.id.resourceWebView)
    private val textContainer: View get() = requireView().findViewById(R.id.textContainer)
    private val aboutTitle: TextView get() = requireView().findViewById(R.id.aboutTitle)
    private val aboutContent: TextView get() = requireView().findViewById(R.id.aboutContent)

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_welcome_info, container, false)
    }

    companion object {
        private const val TWITTER_WIDGET = "platform.twitter.com/widgets.js"
        private const val TWITTER_BASE_URL = "https://twitter.com"
        private const val MIME_TYPE = "text/html"
        private const val ENCODING = "UTF-8"

        fun newInstance(
                id: String,
                title: String,
                content: String?,
                isHtml: Boolean,
                url: String?
        ): WelcomeInfoFragment {
            // These keys must match the ones read in onViewCreated; content and url may be stored
            // as null.
            val args = Bundle().apply {
                putString("info_id", id)
                putString("info_title", title)
                putString("info_content", content)
                putBoolean("info_is_html", isHtml)
                putString("info_url", url)
            }
            val fragment = WelcomeInfoFragment()
            fragment.arguments = args
            return fragment
        }
    }

    /**
     * Each call builds a new client, but its navigation state lives in the fragment fields, so it
     * is shared by any client this fragment creates.
     */
    private fun getWebViewClient(): WebViewClient {
        return object: WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                hideProgressBar()
            }

            override fun onReceivedError(
                view: WebView,
                errorCode: Int,
                description: String,
                failingUrl: String
            ) {
                hideProgressBar()
                Toast.makeText(context, resources.getString(R.string.welcome_link_receive_error), Toast.LENGTH_SHORT).show()
            }
            /**
             * Example: the first call with a/x records it and returns false, so it loads; a later
             * a/x also returns false, while a/y is handed to an ACTION_VIEW intent and blocked
             * here.
             */
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                if (initialUrlLoaded) {
                    //prevent loading of any other resource in the web view if it's url is different from initially loaded one
                    //initially loaded one is loaded from the resource file, so need to check if resource's url is different and if so open it in a browser
                    if (initialUrl == null || initialUrl != url) {
                        // Returns true whether or not an app was found, so the web view stays on
                        // its page; a missing handler is silently ignored.
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        try {
                            view.context.startActivity(intent)
                        } catch (e: ActivityNotFoundException) {
                            // no installed app can handle this link
                        }
                        return true
                    }
                    return false
                } else {
                    //allow loading of the first url - the one from resource file
                    initialUrlLoaded = true
                    initialUrl = url
                    return false
                }
            }
        }
    }

    private fun hideProgressBar() {
        progressBar?.visibility = View.GONE
    }

    private fun initWebView() {
        setWebViewSettings()
        resourceWebView.webViewClient = getWebViewClient()
        textContainer.visibility = View.GONE
        resourceWebView.visibility = View.VISIBLE
    }

    private fun setWebViewSettings() {
        resourceWebView.settings.apply {
            builtInZoomControls = false
            setSupportZoom(false)
            javaScriptEnabled = true
            pluginState = WebSettings.PluginState.ON
            javaScriptCanOpenWindowsAutomatically = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            domStorageEnabled = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Hides the bar whenever the view is torn down, so it does not stay shown after loading is
        // abandoned.
        hideProgressBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val bundle = arguments
        if (bundle != null) {
            val content = bundle.getString("info_content")
            val url = bundle.getString("info_url")
            val isHtml = bundle.getBoolean("info_is_html")
            // HTML mode prefers non-empty content over the link; non-HTML mode prefers a non-empty
            // link over the text views.
            if (isHtml) {
                if (content != null && content.isNotEmpty()) {
                    // Widget markup is loaded with the Twitter base URL as its origin, and the
                    // progress bar shows until onPageFinished or onReceivedError hides it.
                    if (content.contains(TWITTER_WIDGET)) {
                        progressBar?.visibility = View.VISIBLE
                        initWebView()
                        resourceWebView.loadDataWithBaseURL(TWITTER_BASE_URL, content, MIME_TYPE, ENCODING, null)
                    } else {
                        initialUrlLoaded = true //set to true so that links in the local content open outside the web view
                        initWebView()
                        // The base URL is formatted from a string resource and the assets
                        // directory path, so relative references in the content resolve against
                        // local files.
                        resourceWebView.loadDataWithBaseURL(
                            getString(R.string.local_files_base_page_url, fileUtils.getAssetsDirectoryPath(requireContext())),
                            content,
                            MIME_TYPE,
                            ENCODING,
                            null
                        )
                    }
                } else if (url != null) {
                    // HTML marked content that is null or empty falls back to the link; if both
                    // are missing, nothing is loaded or shown.
                    initWebView()
                    resourceWebView.loadUrl(url)
                }
            } else {
                // An empty link counts as no link and falls through to the text layout, where the
                // content text may be null.
                if (url != null && url.isNotEmpty()) {
                    initWebView()
                    resourceWebView.loadUrl(url)
                } else {
                    aboutTitle.text = bundle.getString("info_title")
                    aboutContent.text = content
                }
            }
        }
    }
}
