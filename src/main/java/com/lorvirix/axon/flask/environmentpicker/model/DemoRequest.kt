package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

/** Represents a request body holding an object type and its data. */
data class DemoRequest(
    @SerializedName("data") val data: String?,
    @SerializedName("object") val objectX: String
)
