/*
 * Resolves string and XML resources by id through the Context passed in, handing each call
 * straight to that Context.
 */
package com.lorvirix.axon.flask.environmentpicker.di

import android.content.Context
import android.content.res.XmlResourceParser

import androidx.annotation.StringRes

class ResourceProvider(val context: Context) {

    fun getString(@StringRes stringId: Int): String {
        return context.getString(stringId)
    }

    fun getXml(resId: Int): XmlResourceParser {
        return context.resources.getXml(resId)
    }

}
