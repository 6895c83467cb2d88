/*
 * Downloads the image of the account behind a connection's target. It builds a route and then
 * downloads, the same way the creator thumbnail command does, but with target and account segments
 * in the route.
 */
package com.lorvirix.cortex.api.commands.connections

import android.graphics.Bitmap
import com.lorvirix.cortex.api.commands.misc.DownloadImageCommand
import com.lorvirix.cortex.callbacks.BitmapCallbackBlock
import com.lorvirix.cortex.callbacks.ObjectFaultCallback
import com.lorvirix.cortex.model.DataSource
import com.lorvirix.cortex.model.Fault
import com.lorvirix.cortex.model.contextobjects.CortexUtils

class GetConnectionTargetThumbnailCommand(
        private val downloadImageCommand: DownloadImageCommand,
        private val cortexUtils: CortexUtils) {


    fun execute(tokenOrId: String, callback: BitmapCallbackBlock) {
        // For a token abc the segments are connections, abc, target, account, image and content,
        // in that order.
        val route = cortexUtils.routeFromComponents("connections", tokenOrId, "target", "account", "image", "content")
        // As in the creator command, the cache file name is derived from the route.
        downloadImageCommand.execute(route, null, object : ObjectFaultCallback<Bitmap> {
            override fun call(bitmap: Bitmap?, fault: Fault?) {
                // Remote is passed whatever the outcome, so a failed download still reports a
                // remote source alongside its fault.
                callback.call(bitmap, DataSource.Remote, fault)
            }
        })
    }
}
