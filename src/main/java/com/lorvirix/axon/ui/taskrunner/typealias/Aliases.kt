package com.lorvirix.axon.ui.taskrunner.`typealias`

import android.content.Intent

/** The method params: [key, data, value]. */
typealias OnBindQuestion = (String, MtlQuestion, MtlAnswer?) -> Unit

/** The method param: [questionKey]. */
typealias OnUnbindQuestion = ((String) -> Unit)

/** The method params: [requestCode, intent, key]. */
typealias OnFileSelection = (Int, Intent, String) -> Unit

/** The method param: [index]. */
typealias OnPinchDrawing = (Int) -> Unit
