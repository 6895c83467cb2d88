package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

/** Represents simple error object returned by Cortex API. */
data class CortexError(
    @SerializedName("object") val objectX: String,
    @SerializedName("code") val code: String?,
    @SerializedName("reason") val reason: String?
)
