/*
 * Grid layout manager that derives its span count from the usable space across the grid divided by
 * a fixed column width, recalculating only on the next layout after the width changes. The span
 * already set serves as a floor, so recalculation can raise the column count but never lower it.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.max

class AutoFitGridLayoutManager(
    context: Context?, columnWidth: Int, spanCount: Int
) : GridLayoutManager(context, spanCount) {

    private var columnWidth = 0
    private var columnWidthChanged = true

    init {
        setColumnWidth(columnWidth)
    }

    private fun setColumnWidth(newColumnWidth: Int) {
        if (newColumnWidth > 0 && newColumnWidth != columnWidth) {
            columnWidth = newColumnWidth
            columnWidthChanged = true
        }
    }

    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        if (columnWidthChanged && columnWidth > 0) {
            val totalSpace: Int
            if (orientation == VERTICAL) {
                totalSpace = width - paddingRight - paddingLeft
            } else {
                totalSpace = height - paddingTop - paddingBottom
            }
            // Example: 1080 px usable width with 300 px columns gives 3, so the span becomes
            // max(current, 3); integer division drops the leftover 180 px.
            val spanCount = max(spanCount, totalSpace / columnWidth)
            setSpanCount(spanCount)
            columnWidthChanged = false
        }
        super.onLayoutChildren(recycler, state)
    }

}
