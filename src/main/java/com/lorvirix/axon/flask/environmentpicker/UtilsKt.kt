/*
 * View helpers. afterTextChanged wraps TextWatcher so callers receive only the final text.
 * hideKeyboard dismisses the soft keyboard for the view's window.
 */
@file:JvmName("UtilsKt")

package com.lorvirix.axon.flask.environmentpicker

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

fun EditText.afterTextChanged(afterTextChanged: (String) -> Unit) {
    this.addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(editable: Editable?) {
            // If editable is null, toString() yields the text "null".
            afterTextChanged.invoke(editable.toString())
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
    })
}

fun View.hideKeyboard() {
    val imm: InputMethodManager = context.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
    // Flag 0 is passed, so no hide flags apply.
    imm.hideSoftInputFromWindow(windowToken, 0)
}
