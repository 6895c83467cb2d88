/*
 * Hosts a zxing BarcodeView and ViewfinderView inflated from the layout named by the
 * zxing_scanner_layout attribute, falling back to the library's default scanner layout.
 * Construction fails if either required view id is missing, while the status text view is
 * optional. Callers start continuous decoding through initializeBarcodeViewWith, then pause and
 * resume the camera through this view. Detaching from the window pauses scanning on its own.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.journeyapps.barcodescanner.BarcodeCallback
import com.journeyapps.barcodescanner.BarcodeView
import com.journeyapps.barcodescanner.DecoderFactory
import com.journeyapps.barcodescanner.ViewfinderView
import com.lorvirix.axon.R

@SuppressLint("CustomViewStyleable")
class BarcodeDecoratedView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {
  private val barcodeView: BarcodeView
  private val viewFinder: ViewfinderView
  val statusView: TextView?

  init {
    val typedArray = this.context.obtainStyledAttributes(attrs, R.styleable.zxing_view)
    // this is a flag to allow custom views in the zxing so that they can implement dynamic scan status change
    // a custom layout may add a view with the id `zxing_status_view` to show the status.
    val layoutResourceId =
      typedArray.getResourceId(R.styleable.zxing_view_zxing_scanner_layout, R.layout.zxing_barcode_scanner)
    typedArray.recycle()
    LayoutInflater.from(context).inflate(layoutResourceId, this, true)
    val barcodeView: BarcodeView? = findViewById(R.id.zxing_barcode_surface)
    val viewFinder: ViewfinderView? = findViewById(R.id.zxing_viewfinder_view)
    // require throws IllegalArgumentException with the message below, so a custom layout without
    // this id fails at construction rather than on a later call.
    require(barcodeView != null) {
      "There is no a com.journeyapps.barcodescanner.BarcodeView on provided layout with the id \"zxing_barcode_surface\"."
    }
    require(viewFinder != null) {
      "There is no a com.journeyapps.barcodescanner.ViewfinderView on provided layout with the id \"zxing_viewfinder_view\"."
    }
    this.barcodeView = barcodeView
    this.viewFinder = viewFinder
    this.viewFinder.setCameraPreview(this.barcodeView)
    this.statusView = findViewById(R.id.zxing_status_view)
  }

  fun initializeBarcodeViewWith(decoderFactory: DecoderFactory, callback: BarcodeCallback) {
    // Stops any decoding already running before the decoder factory is swapped, then restarts
    // continuous decoding with the new callback.
    barcodeView.stopDecoding()
    barcodeView.setDecoderFactory(decoderFactory)
    barcodeView.decodeContinuous(callback)
    statusView?.text = ""
    // The viewfinder overlay stays hidden while decoding runs through this method.
    viewFinder.visibility = View.INVISIBLE
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Pausing here releases the camera when the view leaves the window, so resumeBarcodeScanning
    // is needed after it is attached again.
    pauseBarcodeScanning()
  }

  /**
   * Swallowing the camera and focus keys stops them from reaching other handlers.
   */
  override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
    return if (keyCode == KeyEvent.KEYCODE_CAMERA || keyCode == KeyEvent.KEYCODE_FOCUS) {
      // don't launch camera app
      true
    } else super.onKeyDown(keyCode, event)
  }

  /**
   * With andWait set, pauseAndWait blocks until the camera has closed, for callers that must not
   * go on while it is still open.
   */
  fun pauseBarcodeScanning(andWait: Boolean = false) {
    if (andWait) {
      barcodeView.pauseAndWait()
    } else {
      barcodeView.pause()
    }
  }

  fun resumeBarcodeScanning() {
    barcodeView.resume()
  }

}
