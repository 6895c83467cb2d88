/*
 * Listener for a signature input, told when drawing starts and when the signature is cleared.
 */
package com.lorvirix.axon.ui.taskrunner.widgets

interface SignatureCallbacks {
  fun onSignatureCleared()
  fun onSignatureStarted()
}
