// Stand-in for Google Maps (play-services-maps needs the Play services app): SupportMapFragment,
// the called members only. Its view is a drawing surface; a tap on it (down and up in one place)
// is a click on the map at that point.
package com.google.android.gms.maps

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment

open class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val pendingCallbacks = mutableListOf<OnMapReadyCallback>()

    fun getMapAsync(callback: OnMapReadyCallback) {
        if (view != null) callback.onMapReady(map) else pendingCallbacks.add(callback)
    }

    /**
     * Draws no map here, only an empty surface, where Google Maps shows map tiles.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        FrameLayout(inflater.context).apply { addView(MapSurface(inflater.context, map)) }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        val callbacks = pendingCallbacks.toList()
        pendingCallbacks.clear()
        callbacks.forEach { it.onMapReady(map) }
    }

    @SuppressLint("ViewConstructor", "ClickableViewAccessibility")
    private class MapSurface(context: Context, private val map: GoogleMap) : SurfaceView(context) {
        private var downEventTime = -1L
        private var lastUpEventTime = -1L

        /**
         * Only taps act here; dragging and pinching move nothing, unlike the pan and zoom gestures
         * of Google Maps.
         */
        override fun onTouchEvent(event: MotionEvent): Boolean {
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> downEventTime = event.downTime
                // A touch listener may hand the same event on again: each tap clicks once.
                MotionEvent.ACTION_UP -> if (event.downTime == downEventTime && event.eventTime != lastUpEventTime) {
                    lastUpEventTime = event.eventTime
                    map.click(event.x, event.y, width, height)
                }
            }
            return true
        }
    }
}
