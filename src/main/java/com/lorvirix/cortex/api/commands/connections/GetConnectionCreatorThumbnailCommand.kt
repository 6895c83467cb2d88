/*
 * Downloads the image of a connection's creator by building a route from the token or id and
 * passing it to DownloadImageCommand. It then adapts that command's two-argument callback to the
 * three-argument bitmap callback.
 */
package com.lorvirix.cortex.api.commands.connections

import android.graphics.Bitmap
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils

class GetConnectionCreatorThumbnailCommand(
        private val downloadImageCommand: DownloadImageCommand,
        private val cortexUtils: CortexUtils) {


    fun execute(tokenOrId: String, callback: BitmapCallbackBlock) {
        val route = cortexUtils.routeFromComponents("connections", tokenOrId, "creator", "image", "content")
        downloadImageCommand.execute(route, null, object : ObjectFaultCallback<Bitmap> {
            override fun call(bitmap: Bitmap?, fault: Fault?) {
                // The source is always reported as Remote, even when the download fails and the
                // bitmap is null.
                callback.call(bitmap, DataSource.Remote, fault)
            }
        })
    }
}
