/*
 * Shows a fullscreen loading dialog with a spinning image and a detail message. It uses
 * Theme_Whitelabel and a default message unless told otherwise. The message can be given before
 * the first show through createDetailOnly, or changed while showing through updateProgressDetail.
 * onCreate builds the rotation, show starts it and dismiss clears it. super.show() runs onCreate
 * on the first call, so the animation exists before startAnimation uses it.
 */
package com.lorvirix.axon.flask.dialogs

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import com.lorvirix.axon.flask.R

/**
 * FullscreenProgressDialog class
 *
 * @constructor shows a fullscreen "loading" spinner
 */
class FullscreenProgressDialog(context: Context, theme: Int) : Dialog(context, theme) {

    constructor(context: Context) : this(context, R.style.Theme_Whitelabel)

    companion object {
        fun dialog(context: Context): FullscreenProgressDialog {
            return FullscreenProgressDialog(context).apply {
                setCancelable(false)
            }
        }
    }

    /**
     * Lazy so the lookup happens after setContentView; reading this before onCreate would yield a
     * null view.
     */
    private val progressDetail: TextView by lazy { findViewById<TextView>(R.id.progress_detail_text) }
    private val loadingProgressBar: ImageView by lazy { findViewById<ImageView>(R.id.loadingProgressBar) }
    /**
     * Built in onCreate, and dismiss checks it before touching the animation.
     */
    private lateinit var rotateAnimation: RotateAnimation
    /**
     * Held until onCreate copies it into the view.
     */
    private var progressDetailText = context.getString(R.string.loading_screen_message_default)


    /**
     * createDetailOnly
     * create a new fullscreen "loading" spinner with custom details
     * @param detail - custom detail text
     * @param isCancelable - true/false - default should be false for fullscreen "Loading" spinner
     */
    fun createDetailOnly(detail: String, isCancelable: Boolean) {
        // The stored text reaches the view only in onCreate, so it shows on the first display;
        // updateProgressDetail changes a dialog that has already been created.
        progressDetailText = detail
        setCancelable(isCancelable)
        setCanceledOnTouchOutside(isCancelable)
        show()
    }

    override fun dismiss() {
        super.dismiss()
        // dismiss can run before onCreate ever ran, and then the lateinit field and view lookup
        // must be skipped.
        if (::rotateAnimation.isInitialized) loadingProgressBar.clearAnimation()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fullscreen_progress_dialog)
        progressDetail.text = progressDetailText

        // Rotates from 0 to 360 degrees around the image's own center, since both pivots are 0.5
        // relative to itself.
        rotateAnimation = RotateAnimation(
            0f, 360f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f
        )
        // Linear speed with infinite repeats and 1000 ms per turn gives one steady revolution each
        // second.
        rotateAnimation.interpolator = LinearInterpolator()
        rotateAnimation.repeatCount = Animation.INFINITE
        rotateAnimation.duration = 1000L

    }

    override fun onStop() {
        super.onStop()
        // Dismissing on stop also clears the animation through the override above.
        dismiss()
    }

    override fun show() {
        super.show()
        // Starts spinning after super.show() has created the dialog and its rotation.
        loadingProgressBar.startAnimation(rotateAnimation)
    }

    fun updateProgressDetail(detail: String) {
        progressDetailText = detail
        // Also stored in progressDetailText, so a later onCreate shows the latest message.
        progressDetail.text = progressDetailText
    }
}
