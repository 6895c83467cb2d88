/*
 * A bare Fragment subclass that overrides nothing, so it shows no view.
 */
package com.lorvirix.axon.flask.ui.nav

import androidx.fragment.app.Fragment

class EmptyFragment : Fragment()
