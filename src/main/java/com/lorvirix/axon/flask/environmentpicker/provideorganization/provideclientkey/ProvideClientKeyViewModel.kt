/*
 * Checks a client key against an alphanumeric pattern and either publishes it on
 * validatedClientKey or posts the invalid-key string to the inherited message.
 */
package com.lorvirix.axon.flask.environmentpicker.provideorganization.provideclientkey

import androidx.lifecycle.MutableLiveData
import com.lorvirix.axon.flask.R
import com.lorvirix.axon.flask.environmentpicker.base.BaseViewModel
import com.lorvirix.axon.flask.environmentpicker.di.ResourceProvider
import java.util.regex.Pattern

class ProvideClientKeyViewModel(
    private val resourceProvider: ResourceProvider
) : BaseViewModel() {

    val validatedClientKey: MutableLiveData<String> = MutableLiveData()

    fun clientKeyProvided(clientKey: String) {
        // The star lets an empty key match, so empty input is published as valid; "ab1" passes and
        // "ab-1" fails.
        val pattern: Pattern = Pattern.compile("[A-Za-z0-9]*")
        if (pattern.matcher(clientKey).matches()) validatedClientKey.value = clientKey else message.value =
            resourceProvider.getString(R.string.invalid_key)
    }
}
