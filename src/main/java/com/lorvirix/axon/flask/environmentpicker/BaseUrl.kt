/*
 * Holds a base URL with its display name; data-class equality compares both fields.
 */
package com.lorvirix.axon.flask.environmentpicker

import java.io.Serializable

data class BaseUrl(val name: String, val url: String): Serializable {
}
