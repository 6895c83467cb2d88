/*
 * Reads base URL entries from an XML resource with a pull parser and returns them as a list that
 * ends with an extra OTHER entry. Each entry element takes its name from the key attribute and its
 * URL from its text. The entry is added when its end tag is reached.
 */
package com.lorvirix.axon.flask.environmentpicker.selectbaseurl

import android.content.res.XmlResourceParser
import android.util.Log
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.BaseUrl
import com.lorvirix.axon.flask.environmentpicker.EnvironmentSelectionViewModel
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import org.xmlpull.v1.XmlPullParser

class SelectBaseUrlViewModel(private val resourceProvider: ResourceProvider) :
    BaseViewModel() {

    /**
     * Returns null if an entry has no key attribute or the parser throws. An entry with no text
     * gets an empty URL, so an entry with key "dev" and text "host-a" yields BaseUrl("dev",
     * "host-a").
     */
    fun getBaseUrlList(xmlResId: Int): MutableList<BaseUrl>? {
        var url = ""
        var name = ""
        val baseUrls: MutableList<BaseUrl> = mutableListOf()

        val parser: XmlResourceParser = resourceProvider.getXml(xmlResId)
        try {
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                val tagName: String?
                when (eventType) {
                    XmlPullParser.START_DOCUMENT -> Log.d("utils", "Start document")
                    XmlPullParser.START_TAG -> {
                        tagName = parser.name
                        if (tagName.equals("entry")) {
                            name = parser.getAttributeValue(null, "key")
                                ?: run {
                                    parser.close()
                                    return null
                                }
                        }
                    }
                    XmlPullParser.TEXT -> {
                        // Text counts only after an entry's key is set, and the last TEXT event
                        // inside the entry wins. Because name is cleared at the entry's end, text
                        // between entries is ignored.
                        if (name.isNotEmpty()) {
                            url = parser.text
                        }
                    }
                    XmlPullParser.END_TAG -> {
                        tagName = parser.name
                        if (tagName.equals("entry")) {
                            baseUrls.add(BaseUrl(name, url))
                            url = ""
                            name = ""
                        }
                    }
                }
                eventType = parser.next()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        return baseUrls
    }

    fun getBaseUrls(): List<BaseUrl> {
        val baseUrls = getBaseUrlList(R.xml.environments_configuration)
        // When parsing returned null, OTHER is not added and the caller gets an empty list.
        baseUrls?.add(BaseUrl(EnvironmentSelectionViewModel.OTHER, ""))
        return baseUrls?.toList() ?: emptyList()
    }
}
