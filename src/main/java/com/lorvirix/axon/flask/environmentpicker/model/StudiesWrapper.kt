package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

/** Wrapper to hold the studies returned by the API. */
data class StudiesWrapper(
    @SerializedName("data") val studies: List<Study>,
    @SerializedName("hasMore") val hasMore: Boolean,
    @SerializedName("object") val objectX: String
)
