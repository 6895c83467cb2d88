/*
 * Text view that shows its hint whenever the text is null or blank. On every setText call it
 * switches the text color and outlined background between a hint style and a value style.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import com.google.android.material.textview.MaterialTextView
import com.lorvirix.axon.R

open class OutlinedTextView : MaterialTextView {

  constructor(context: Context) : super(context)

  constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet)

  constructor(context: Context, attributeSet: AttributeSet, defStyle: Int) : super(context,
    attributeSet, defStyle)

  override fun setText(text: CharSequence?, type: TextView.BufferType?) {
    if (text.isNullOrBlank()) {
      super.setText(hint, type)
      setTextColor(resources.getColor(R.color.black_50, context.theme))
      setBackgroundResource(R.drawable.selector_outlined_box_with_hint)
    } else {
      super.setText(text, type)
      // The appearance is applied before setTextColor because a text appearance can set its own
      // color, which the explicit color then overrides.
      setTextAppearance(R.style.TextAppearance_MaterialComponents_Subtitle1)
      setBackgroundResource(R.drawable.selector_outlined_box_with_value)
      setTextColor(resources.getColor(R.color.black_87, context.theme))
    }
  }

}
