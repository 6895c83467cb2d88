/*
 * Base for one page of a multi-screen step; each handler returns true to let the parent step act
 * on the press.
 */
package com.lorvirix.axon.ui.taskrunner.fragments

import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

abstract class MultiScreenSubStepFragment(@LayoutRes layoutId: Int) : Fragment(layoutId) {
    abstract fun onBackPressed(): Boolean
    abstract fun onNegativePressed(): Boolean
    abstract fun onPositivePressed(): Boolean
}
