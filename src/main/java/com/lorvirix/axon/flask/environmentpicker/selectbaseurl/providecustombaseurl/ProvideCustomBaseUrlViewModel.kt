package com.lorvirix.axon.flask.environmentpicker.selectbaseurl.providecustombaseurl

import android.util.Log
import androidx.annotation.VisibleForTesting
import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import java.util.regex.Pattern

class ProvideCustomBaseUrlViewModel(private val resourceProvider: ResourceProvider) : BaseViewModel() {

    private val TAG = this::class.java.name

    val validatedBaseUrl = MutableLiveData<String>()

    fun customBaseUrlProvided(baseUrl: String) {
        // report an invalid baseUrl, otherwise publish it without its scheme
        if (!isValidHost(baseUrl)) {
            message.value = resourceProvider.getString(R.string.invalid_environment)
        }
        else {
            val scrubbedUrl = baseUrl.replace("http://", "").replace("https://", "")
            validatedBaseUrl.value = scrubbedUrl
        }
       Log.d(TAG, "Validated URL: ${validatedBaseUrl.value}")
    }

    @VisibleForTesting
    fun isValidDomain(domain: String?): Boolean {
        // Each label is 1-63 letters, digits or hyphens, neither starting nor ending with a
        // hyphen, then a dot. The last part is 2-6 letters. matches() needs the whole string, so
        // "lorvirix.com/x" fails.
        val pattern = "^((?!-)[A-Za-z0-9-]{1,63}(?<!-)\\.)+[A-Za-z]{2,6}"
        val regexPattern = Pattern.compile(pattern)
        return domain?.let { regexPattern.matcher(it).matches() } ?: false
    }

    @VisibleForTesting
    fun isValidHost(host: String): Boolean {
        println("Host: $host")
        // right now this just checks to make sure there's a lorvirix domain and nothing after it
        if (host.contains(".lorvirix.") || host.startsWith("lorvirix.")) {
            // Only the text from the first "lorvirix" onward is checked. For example,
            // "api.lorvirix.com" gives index 4 and the domain "lorvirix.com". The whole host, with
            // its scheme removed, must also be a valid domain.
            val lorvirixIndex = host.indexOf("lorvirix")
            val domain = host.substring(lorvirixIndex)
            println("lorvirixIndex: $lorvirixIndex domain: $domain")
            return isValidDomain(domain) && isValidDomain(host.replace("http://", "").replace("https://", ""))
        }
        else {
            return false
        }
    }
}
