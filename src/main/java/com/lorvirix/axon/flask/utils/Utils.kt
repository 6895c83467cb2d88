/*
 * Adds an infix EditText extension that registers a TextWatcher and hands the text to the callback
 * after each change, leaving the before and during callbacks empty.
 */
package com.lorvirix.axon.flask.utils

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

inline infix fun EditText.afterTextChanged(crossinline afterTextChanged: (String) -> Unit) {
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
        override fun afterTextChanged(editable: Editable?) {
            // A null Editable becomes the string "null" through toString, so the callback always
            // receives a non-null String.
            afterTextChanged.invoke(editable.toString())
        }
    })
}
