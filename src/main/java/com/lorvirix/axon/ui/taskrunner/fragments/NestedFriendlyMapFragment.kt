/*
 * Searches the map's view tree for its drawing surface and attaches a touch listener that blocks
 * parent interception for the length of each gesture.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import com.google.android.gms.maps.SupportMapFragment

/*
Map fragment that stops its parent from intercepting touches on the map's drawing surface,
so the map can be used inside scrolling containers.
*/
class NestedFriendlyMapFragment : SupportMapFragment() {

    /**
     * Searches depth-first: a nested group is searched before the child itself is tested. Returns
     * the first SurfaceView or TextureView found, or null when there is none.
     */
    private fun findDrawingSurfaceIn(container: ViewGroup): View? {
        container.children.forEach {
            if (it is ViewGroup) {
                val ret = findDrawingSurfaceIn(it)
                if (ret != null) {
                    return ret
                }
            }
            if (it is SurfaceView || it is TextureView) {
                return it
            }
        }
        return null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If no surface is found, the result is null, the type check fails and no listener is
        // attached.
        findDrawingSurfaceIn(view as ViewGroup).apply {
            if (this is SurfaceView || this is TextureView) {
                setOnTouchListener(NestedFriendlyTouchListener())
            }
        }
    }

    class NestedFriendlyTouchListener : View.OnTouchListener {
        @SuppressLint("ClickableViewAccessibility")
        override fun onTouch(v: View?, event: MotionEvent?): Boolean {
            // ACTION_DOWN stops every ancestor from intercepting the gesture, and ACTION_UP lets
            // them intercept again. The event is then forwarded to the view, and returning false
            // leaves normal dispatch to continue.
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> v?.parent?.requestDisallowInterceptTouchEvent(true)
                MotionEvent.ACTION_UP -> v?.parent?.requestDisallowInterceptTouchEvent(false)
            }
            v?.onTouchEvent(event)
            return false
        }
    }
}
