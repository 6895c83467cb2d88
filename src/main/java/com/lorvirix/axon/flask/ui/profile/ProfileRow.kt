package com.lorvirix.axon.flask.ui.profile

import androidx.annotation.DrawableRes

/**
 * One profile row: a plain label and value, or, with an onClick, an action row with an image.
 */
data class ProfileRow(
    val label: String,
    val description: String?,
    @DrawableRes val imgRes: Int = 0,
    val onClick: (() -> Unit)? = null
)
