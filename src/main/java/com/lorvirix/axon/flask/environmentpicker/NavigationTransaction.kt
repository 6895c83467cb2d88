/*
 * Pairs a fragment with the activity's ADD, REPLACE or PUSH action string.
 */
package com.lorvirix.axon.flask.environmentpicker

import androidx.fragment.app.Fragment

data class NavigationTransaction(val fragment:Fragment, val action:String) {

}
