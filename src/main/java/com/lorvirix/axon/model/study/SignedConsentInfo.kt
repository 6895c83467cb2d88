/*
 * Holds a signed consent's file name, optional signing date, URL and optional Uri, serializable as
 * one object.
 */
package com.lorvirix.axon.model.study

import android.net.Uri
import java.io.Serializable
import java.util.Date

class SignedConsentInfo(var fileName: String,
                        var signedDate: Date?,
                        var url: String,
                        var uri: Uri? = null) : Serializable
