/*
 * Shorthands for setting a view's visibility; gone() also frees its layout space.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.view.View

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}
