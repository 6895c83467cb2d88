package com.lorvirix.axon.flask.environmentpicker.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

/** Represents a study returned by the API. */
data class Study(
    @SerializedName("_id") val id: String,
    @SerializedName("c_name") val cName: String,
    @SerializedName("c_public") val cPublic: Boolean,
    @SerializedName("object") val objectX: String
): Serializable
