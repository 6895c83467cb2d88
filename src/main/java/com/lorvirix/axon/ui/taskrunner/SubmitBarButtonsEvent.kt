/*
 * Describes the submit bar's positive and negative buttons; only negativeVisible has a non-null
 * default.
 */
package com.lorvirix.axon.ui.taskrunner

data class SubmitBarButtonsEvent(
    val positiveText: String? = null,
    val positiveEnabled: Boolean? = null,
    val negativeVisible: Boolean = false,
    val negativeText: String? = null,
    val negativeEnabled: Boolean? = null,
    val resetActionButtonListenersToDefault: Boolean? = null,
)
