/*
 * Holds what one list item shows, plus a tap callback that receives resource, which is null unless
 * one was given.
 */
package com.lorvirix.axon.flask.ui.resources

import androidx.annotation.DrawableRes
import com.lorvirix.axon.flask.models.Resource

class ResourceRow(
        val title: String,
        val description: String? = null,
        @DrawableRes val imgRes: Int,
        val resource: Resource? = null,
        val onTap: (Resource?) -> Unit
)
