/*
 * A compound view that inflates its layout into itself, sets its own background, and passes its
 * button's clicks to a callback.
 */
package com.lorvirix.axon.flask.ui.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorvirix.axon.flask.R

class MainToOngoingCallView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    init {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(R.layout.main_to_ongoing_call_view, this, true)

        background = resources.getDrawable(R.drawable.bg_mainongoingcall, null)
    }

    /**
     * The button is looked up on each call, and a later call replaces the earlier listener.
     */
    fun setOnButtonClick(lambda:(View) -> Unit) {
        findViewById<Button>(R.id.mainToOngoingCallButton)
            .setOnClickListener { v -> lambda(v) }
    }
}
