package com.lorvirix.axon.flask.ui.reward

import android.content.res.Resources

/**
 * Density-independent pixels to pixels, at the display's density.
 */
val Int.toPx: Float
    get() = this * Resources.getSystem().displayMetrics.density
